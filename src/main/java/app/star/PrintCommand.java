package app.star;

/** One queued print command: kind (1 text, 2 raw bytes as text, 3 bell, 4 feed lines, 5 cut) and its text. */
public final class PrintCommand {
    public final int kind;
    public final String text;

    public PrintCommand(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
