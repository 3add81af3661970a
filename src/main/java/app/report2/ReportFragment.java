/*
 * Retained fragment that loads report sections off the UI thread and shows them in the activity's
 * print_preview view. requestReport cancels any running load, bumps a generation counter and
 * submits a BackgroundTask to the shared UiTaskRunner's io executor. isStale lets a task compare
 * its generation with the current one. displayContent joins the loaded section texts in a fixed
 * order, filtered by the options, and either exports them when the data carries an error flag or
 * shows them in a monospace scrolling view. Tasks owned by this fragment are cancelled on destroy.
 */
package app.report2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.asynctask.RunnerFutureTask;
import app.asynctask.UiTaskRunner;
import app.document.scan.BackgroundTask;
import app.enums.PrinterPaper;

import eu.ralsaren.pantheonra.view.report.ReportActivity;

import report.ReportBuilder;

import java.util.concurrent.FutureTask;

import si.a1.blagajna.R;

public class ReportFragment
extends Fragment {
    /**
     * displayContent does nothing while this is null.
     */
    public ReportActivity activity;
    /**
     * Holds the loaded section texts; requestReport treats any non-null text as already loaded.
     */
    public final PrinterConfigData content;
    public final UiTaskRunner executor;
    /**
     * Incremented for each submitted request, so older tasks can tell they were superseded.
     */
    public int generation;
    public ReportOptions options;
    public boolean pending;
    public RunnerFutureTask task;

    public ReportFragment() {
        this.task = null;
        this.generation = 0;
        this.content = new PrinterConfigData();
        this.executor = UiTaskRunner.INSTANCE;
    }

    /**
     * When the options carry hasError, the builder uses A4 paper; otherwise it uses the
     * single-argument constructor's default.
     */
    public static ReportBuilder newReportBuilder(ReportOptions reportOptions) {
        if (reportOptions.hasError) {
            return new ReportBuilder(null, PrinterPaper.A4);
        }
        return new ReportBuilder(null);
    }

    /**
     * After two requests generation is 2, so isStale(1) is true; an interrupt, such as one from
     * cancel(true), also makes the result true.
     */
    public final boolean isStale(int requestGeneration) {
        return requestGeneration != this.generation || Thread.currentThread().isInterrupted();
    }

    public final void displayContent(PrinterConfigData printerConfigData, ReportOptions reportOptions) {
        if (this.activity != null) {
            if (printerConfigData == null) {
                return;
            }
            // Null options fall back to the stored options; if those are null too, every section
            // is included.
            if (reportOptions == null) {
                reportOptions = this.options;
            }
            StringBuilder stringBuilder = new StringBuilder();
            // The first section is added whenever present, with no flag checked; the order is
            // first, third, second, then fourth through eighth.
            if (printerConfigData.firstSectionText != null) {
                stringBuilder.append(printerConfigData.firstSectionText);
            }
            if (reportOptions == null || reportOptions.includeThirdSection) {
                String sectionText = printerConfigData.thirdSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            if (reportOptions == null || reportOptions.includeSecondSection) {
                String sectionText = printerConfigData.secondSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            if (reportOptions == null || reportOptions.includeFourthSection) {
                String sectionText = printerConfigData.fourthSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            if (reportOptions == null || reportOptions.includeFifthSection) {
                String sectionText = printerConfigData.fifthSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            if (reportOptions == null || reportOptions.includeSixthSection) {
                String sectionText = printerConfigData.sixthSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            if (reportOptions == null || reportOptions.includeSeventhSection) {
                String sectionText = printerConfigData.seventhSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            if (reportOptions == null || reportOptions.includeEighthSection) {
                String sectionText = printerConfigData.eighthSectionText;
                if (sectionText != null) {
                    stringBuilder.append(sectionText);
                }
            }
            String reportText = stringBuilder.toString();
            // With the error flag set, the joined text is exported using the activity's
            // pdfExportPending flag, and the preview view is left unchanged.
            if (printerConfigData.hasError) {
                this.activity.dismissProgress();
                this.activity.exportTextReport(reportText, this.activity.pdfExportPending);
                return;
            }
            TextView view = (TextView)this.activity.findViewById(R.id.print_preview);
            if (view != null) {
                // Monospace keeps fixed-width report lines aligned, and the movement method lets
                // long text scroll inside the view.
                view.setMovementMethod(new ScrollingMovementMethod());
                view.setTypeface(Typeface.MONOSPACE);
                view.setText(reportText);
            }
            this.activity.dismissProgress();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps content, generation and the running task across
        // configuration changes such as rotation.
        this.setRetainInstance(true);
    }

    @Override
    public final void onDestroy() {
        // Passes this fragment, the same owner given to submitRunnable, to cancelGroup before the
        // superclass teardown.
        this.executor.cancelGroup(this);
        super.onDestroy();
    }

    /**
     * With onlyMissing true, every section already loaded is cleared from reportOptions, which mutates the
     * caller's object, so only missing sections are fetched.
     */
    public final void requestReport(ReportOptions reportOptions, boolean onlyMissing) {
        // Example: with the first and third texts loaded and onlyMissing true, options asking for
        // the first, second and third sections end with only the second flag set, so just that
        // section is fetched.
        PrinterConfigData printerConfigData = this.content;
        if (onlyMissing) {
            if (printerConfigData.firstSectionText != null) {
                reportOptions.includeFirstSection = false;
            }
            if (printerConfigData.thirdSectionText != null) {
                reportOptions.includeThirdSection = false;
            }
            if (printerConfigData.secondSectionText != null) {
                reportOptions.includeSecondSection = false;
            }
            if (printerConfigData.fourthSectionText != null) {
                reportOptions.includeFourthSection = false;
            }
            if (printerConfigData.fifthSectionText != null) {
                reportOptions.includeFifthSection = false;
            }
            if (printerConfigData.sixthSectionText != null) {
                reportOptions.includeSixthSection = false;
            }
            if (printerConfigData.seventhSectionText != null) {
                reportOptions.includeSeventhSection = false;
            }
            if (printerConfigData.eighthSectionText != null) {
                reportOptions.includeEighthSection = false;
            }
        }
        // everything requested is already loaded
        if (onlyMissing && !reportOptions.includeFirstSection && !reportOptions.includeThirdSection && !reportOptions.includeSecondSection && !reportOptions.includeFourthSection && !reportOptions.includeFifthSection && !reportOptions.includeSixthSection && !reportOptions.includeSeventhSection && !reportOptions.includeEighthSection) {
            // The stored options are used instead of the argument, whose flags were all cleared
            // above.
            this.displayContent(printerConfigData, this.options);
            return;
        }
        // Cancelling with interrupt makes isStale true for the old task, which is also outdated by
        // the increment below.
        FutureTask futureTask = this.task;
        if (futureTask != null) {
            futureTask.cancel(true);
        }
        // Marks a load as in flight before the task is submitted.
        this.pending = true;
        int newGeneration = this.generation + 1;
        this.generation = newGeneration;
        // The task receives the new generation, this fragment and the options, possibly trimmed
        // above.
        BackgroundTask backgroundTask = new BackgroundTask(newGeneration, 19, this, reportOptions);
        UiTaskRunner uiTaskRunner = this.executor;
        // The future is kept so the next request can cancel it.
        this.task = uiTaskRunner.submitRunnable(uiTaskRunner.ioExecutor, this, backgroundTask);
    }
}
