/*
 * Plain mutable bean for a line of text with a colour string, a top margin and a text size. The
 * two-argument constructor leaves margin and size at 0, and the no-argument one leaves every field
 * null or 0.
 */
package com.dorvovan.face.entity;

public class ExtraInfo {

    private String text;
    private String textColor;
    private int textSize;
    private int topMargin;

    public ExtraInfo(String text, String textColor) {
        this.text = text;
        this.textColor = textColor;
    }

    /**
     * Takes topMargin before textSize, the reverse of the field order, so swapped int arguments
     * still compile.
     */
    public ExtraInfo(String text, String textColor, int topMargin, int textSize) {
        this.text = text;
        this.textColor = textColor;
        this.topMargin = topMargin;
        this.textSize = textSize;
    }

    public ExtraInfo() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }




}
