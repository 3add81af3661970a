/*
 * Maps languages to two-digit string codes from "00" to "15"; there is no reverse lookup map, so a
 * received code must be matched by scanning values().
 */
package payment.protocol;

public enum Language {
    DEFAULT ("00"),
    MACEDONIAN ("01"),
    SERBIAN ("02"),
    ENGLISH ("03"),
    ROMANIAN ("04"),

    MONTENGRO ("05"),

    BOSNIA_HERZEGOVINA ("06"),
    CROATIAN ("07"),
    SLOVENE ("08"),


    ALBANIAN ("09"),
    BULGARIAN ("10"),

    FRENCH ("11"),
    SLOVAK ("12"),
    GERMAN ("13"),
    ITALIAN ("14"),
    SPANISH ("15");

    public final String code;

    private Language(final String code) {
        this.code = code;
    }
}
