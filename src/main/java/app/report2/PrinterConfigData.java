package app.report2;

/**
 * The sections of a loaded report as text (null when not loaded), whether it is meant for export,
 * and the error met while loading.
 */
public final class PrinterConfigData {
    public String firstSectionText;
    public String secondSectionText;
    public String thirdSectionText;
    public String fourthSectionText;
    public String fifthSectionText;
    public String sixthSectionText;
    public String seventhSectionText;
    public String eighthSectionText;
    public boolean hasError;
    public String errorMessage;
}
