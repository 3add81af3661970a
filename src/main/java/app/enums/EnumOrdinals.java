package app.enums;

/**
 * The ordinals of an enum with the given number of constants, as the switch maps size their tables.
 */
public abstract class EnumOrdinals {

    public static int[] values(int count) {
        int[] ordinals = new int[count];
        for (int i = 0; i < count; i++) {
            ordinals[i] = i;
        }
        return ordinals;
    }
}
