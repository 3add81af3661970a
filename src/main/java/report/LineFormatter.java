package report;

import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;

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
