/*
 * Mutable set of report parameters: a date range, three filters, a document type, a label, eight
 * section flags, and a hasError flag that ReportFragment.newReportBuilder uses to choose A4 paper.
 * The copy constructor gives a caller a separate object, which matters because requestReport
 * clears section flags in place.
 */
package app.report2;

import java.util.Date;

import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.PaidBillFilter;
import app.enums.ReversalStatus;

public final class ReportOptions {
    public Date from;
    public boolean hasError;
    public boolean includeEighthSection;
    public boolean includeFifthSection;
    public boolean includeFirstSection;
    public boolean includeFourthSection;
    public boolean includeSecondSection;
    public boolean includeSeventhSection;
    public boolean includeSixthSection;
    public boolean includeThirdSection;
    public String label;
    public DocumentType2 printerConfig;
    /**
     * The three filters start null, and the default constructor leaves every section flag false,
     * so such an object requests no sections.
     */
    public ReversalStatus period = null;
    public PaidBillFilter type = null;
    public FiscalizedFilter filter = null;
    public Date to;

    public ReportOptions() {
        this.hasError = false;
        this.label = null;
        this.from = null;
        this.to = null;
    }

    /**
     * Copies every field one to one, which overrides the initial resets; the Date objects are
     * shared rather than cloned, so changing one's time affects both copies.
     */
    public ReportOptions(ReportOptions reportOptions) {
        this.hasError = false;
        this.label = null;
        this.from = null;
        this.to = null;
        this.printerConfig = reportOptions.printerConfig;
        this.from = reportOptions.from;
        this.to = reportOptions.to;
        this.period = reportOptions.period;
        this.type = reportOptions.type;
        this.filter = reportOptions.filter;
        this.label = reportOptions.label;
        this.includeFirstSection = reportOptions.includeFirstSection;
        this.includeSecondSection = reportOptions.includeSecondSection;
        this.includeThirdSection = reportOptions.includeThirdSection;
        this.includeFourthSection = reportOptions.includeFourthSection;
        this.includeFifthSection = reportOptions.includeFifthSection;
        this.includeSixthSection = reportOptions.includeSixthSection;
        this.includeSeventhSection = reportOptions.includeSeventhSection;
        this.includeEighthSection = reportOptions.includeEighthSection;
        this.hasError = reportOptions.hasError;
    }
}
