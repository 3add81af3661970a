/*
 * Plain holder pairing a PrintText entity with a text and a flag; it has no methods.
 */
package app.background;

import eu.ralsaren.pantheonra.entity.PrintText;

public final class PrintTextState {
    public PrintText printText;
    public String text;
    public boolean flag;
}
