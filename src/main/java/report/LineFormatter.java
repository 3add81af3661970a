package report;

import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;
import app.util.StreamCloseException;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

/**
 * Prints rows of a report in columns: each cell starts at its column's position, and a cell
 * aligned right (alignment 1) ends where the next column starts (the last one at the report's
 * width). Headings and values can also be printed one per line with their own indent.
 */
public final class LineFormatter {
    public final ReportBuilder builder;
    public final Integer[] columns;
    public Integer[] alignments;
    public int margin;
    public int valueMargin;

    public LineFormatter(ReportBuilder builder, Integer[] columns) {
        this.builder = builder;
        this.columns = columns;
        this.alignments = new Integer[columns.length];
    }

    /** One column of values indented by valueMargin. */
    public LineFormatter(ReportBuilder builder, Integer valueMargin) {
        this(builder, new Integer[]{valueMargin});
        this.valueMargin = valueMargin;
    }

    /**
     * Writes report's files into folder: the invoices, their items and the checksums of both.
     * A failure to write is logged; a failure to close a file is a StreamCloseException.
     */
    public LineFormatter(InvoiceReport report, File folder) throws StreamCloseException {
        this.builder = null;
        this.columns = null;
        File invoices = new File(folder, "IZPIS RACUNI GLAVE.TXT");
        File items = new File(folder, "IZPIS RACUNI POSTAVKE.TXT");
        BufferedSink[] sinks = new BufferedSink[3];
        try {
            sinks[0] = Okio.buffer(Okio.sink(invoices));
            sinks[1] = Okio.buffer(Okio.sink(items));
            InvoiceReport.writeInvoices(report, sinks[0], sinks[1]);
            sinks[2] = Okio.buffer(Okio.sink(new File(folder, "IZPIS RACUNI KONTROLA.TXT")));
            InvoiceReport.writeChecksums(report, sinks[2], invoices, items);
        } catch (IOException e) {
            Log.d("ReportDurs", "error writing the report", e);
        }
        IOException closeError = null;
        for (BufferedSink sink : sinks) {
            try {
                if (sink != null) {
                    sink.close();
                }
            } catch (IOException e) {
                if (closeError == null) {
                    closeError = e;
                }
            }
        }
        if (closeError != null) {
            throw new StreamCloseException(closeError);
        }
    }

    public void setAlignment(Integer... alignments) {
        setAlignments(alignments);
    }

    public void configure(Integer... alignments) {
        setAlignments(alignments);
    }

    /** A row of cells, each given as text (null prints nothing). */
    public void printColumns(Object... cells) {
        String[] texts = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            texts[i] = cells[i] == null ? null : cells[i].toString();
        }
        printRow(texts);
    }

    public void addValues(Object... cells) {
        printColumns(cells);
    }

    public void setAlignments(Integer... alignments) {
        this.alignments = alignments;
    }

    /** The indent of headings printed with print(String). */
    public void setMargin(Integer margin) {
        this.margin = margin;
    }

    /** A heading on its own line, indented by the margin. */
    public void print(String heading) {
        builder.printLine(indent(margin) + heading);
    }

    /** Each value on its own line, indented by the value margin; null values are skipped. */
    public void print(Object[] values) {
        for (Object value : values) {
            if (value != null) {
                builder.printLine(indent(valueMargin) + value);
            }
        }
    }

    public void printRow(String... cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            // A column left of the one before it starts a new line (the header wraps the same way).
            if (i > 0 && i < columns.length && columns[i] < columns[i - 1] && line.length() > 0) {
                builder.printLine(line.toString());
                line.setLength(0);
            }
            String cell = cells[i] == null ? "" : cells[i];
            int start = i < columns.length ? columns[i] : line.length() + 1;
            int end = i + 1 < columns.length ? columns[i + 1] : builder.width;
            if (line.length() < start) {
                line.append(indent(start - line.length()));
            } else if (line.length() > 0 && cell.length() > 0) {
                line.append(' ');
            }
            Integer alignment = alignments != null && i < alignments.length ? alignments[i] : null;
            if (alignment != null && alignment == 1 && line.length() + cell.length() < end) {
                line.append(indent(end - line.length() - cell.length()));
            }
            line.append(cell);
        }
        builder.printLine(line.toString());
    }

    /** A row of three texts and three amounts (quantity, price, total). */
    public void addRow(String first, String second, String third, MoneyAmount quantity, MoneyAmount price,
            MoneyAmount total) {
        printRow(first, second, third, FormatUtils.formatMoney(quantity), FormatUtils.formatMoney(price),
                FormatUtils.formatMoney(total));
    }

    private static String indent(int count) {
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < count; i++) {
            spaces.append(' ');
        }
        return spaces.toString();
    }
}
