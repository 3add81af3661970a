package app.graphics;


public final class ColorUtils {
}
