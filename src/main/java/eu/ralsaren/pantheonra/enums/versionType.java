package eu.ralsaren.pantheonra.enums;

/**
 * The branded edition this build is: the A1 one (application id si.a1.blagajna).
 */
public final class versionType {

    public enum VersionType {
        TELEKOM_SLOVENIA,
        TELEKOM_A1
    }

    public static final VersionType type = VersionType.TELEKOM_A1;

    private versionType() {
    }
}
