/*
 * Collects, in the constructor, the context, its ActivityManager, an RsPrinterAdapter built from
 * the display metrics, and a memoryFraction. memoryFraction starts at SIZE_FACTOR and is set to
 * zero on low-RAM devices running Android 8.0 or later.
 */
package app.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import fiscal.rs.RsPrinterAdapter;

public final class MemorySizeCalculator {
    /**
     * This is 4 on releases before Android 8.0 (API 26) and 1 from that release on.
     */
    public static final int SIZE_FACTOR = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 4 : 1;
    public final ActivityManager activityManager;
    public final Context context;
    public float memoryFraction;
    public final RsPrinterAdapter screenSizer;

    public MemorySizeCalculator(Context context) {
        this.memoryFraction = SIZE_FACTOR;
        this.context = context;
        this.activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        this.screenSizer = new RsPrinterAdapter(context.getResources().getDisplayMetrics(), 15);
        // isLowRamDevice is checked only on API 26 and above, so older low-RAM devices keep the
        // factor of 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.activityManager.isLowRamDevice()) {
            this.memoryFraction = 0.0f;
        }
    }
}
