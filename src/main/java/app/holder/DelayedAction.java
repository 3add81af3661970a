package app.holder;

import android.util.Pair;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Kind 1: the table of USB serial drivers, keyed by Pair(vendor id, product id), that
 * TypedHolder.openMatchingDevices probes.
 */
public class DelayedAction {
    public final int kind;
    public final HashMap map = new HashMap();

    public DelayedAction(int kind) {
        this.kind = kind;
    }

    /** Adds each (vendor, product) pair that the driver class lists in its static getSupportedDevices(). */
    public DelayedAction a(Class driverClass) {
        try {
            Method method = driverClass.getMethod("getSupportedDevices");
            Map<Integer, int[]> devices = (Map<Integer, int[]>) method.invoke(null);
            for (Map.Entry<Integer, int[]> entry : devices.entrySet()) {
                for (int productId : entry.getValue()) {
                    map.put(Pair.create(entry.getKey(), productId), driverClass);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return this;
    }
}
