/*
 * Compares in one of two ways, chosen by mode. Mode 0 orders byte arrays by length first, then by
 * their first differing signed byte. Any other mode orders ResolveInfo entries so that those whose
 * package name contains "photo", "gallery", "album" or "media" come before the rest.
 */
package app.fonts;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

import app.solver.StringUtil;

public final class OrderingComparator implements Comparator {
    public final int mode;

    public OrderingComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            case 0:
                byte[] bArr = (byte[]) o1;
                byte[] bArr2 = (byte[]) o2;
                if (bArr.length != bArr2.length) {
                    // A shorter array sorts first regardless of its contents; lengths 3 and 5 give
                    // -2.
                    return bArr.length - bArr2.length;
                }
                for (int i = 0; i < bArr.length; i++) {
                    byte b = bArr[i];
                    byte b2 = bArr2[i];
                    if (b != b2) {
                        // Bytes are signed, so (byte) 0x80, which is -128, sorts before 0x7F,
                        // which is 127.
                        return b - b2;
                    }
                }
                return 0;
            default:
                ResolveInfo resolveInfo1 = (ResolveInfo) o1;
                ResolveInfo resolveInfo2 = (ResolveInfo) o2;
                String packageName = resolveInfo1.activityInfo.packageName;
                String packageName2 = resolveInfo2.activityInfo.packageName;
                // Gallery-like apps are sorted before the others
                boolean gallery1 = StringUtil.contains(packageName, "photo") || StringUtil.contains(packageName, "gallery") || StringUtil.contains(packageName, "album") || StringUtil.contains(packageName, "media");
                boolean gallery2 = StringUtil.contains(packageName2, "photo") || StringUtil.contains(packageName2, "gallery") || StringUtil.contains(packageName2, "album") || StringUtil.contains(packageName2, "media");
                if (gallery1 != gallery2) {
                    return gallery1 ? -1 : 1;
                }
                // Two entries in the same group compare equal, so a stable sort such as List.sort
                // keeps their original order within each group.
                return 0;
        }
    }

}
