package com.gemmyplanet.bj.midp.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text laid out in lines no wider than a given width, drawn a window of lines at a time.
 */
public final class WrappedText {
    private String[] lines;
    private int lineCount;
    private StringBuffer text;
    private Font font;
    private int color;

    /**
     * maxLines is the most lines kept, and color is an RGB value.
     */
    public WrappedText(final int maxLines, final StringBuffer text, final Font font, final int color) {
        this.lines = new String[maxLines];
        this.text = text;
        this.font = font;
        this.color = color;
    }

    /**
     * Breaks the text into lines no wider than width pixels, between any two characters. A
     * newline, or a backslash followed by n, starts a new line. Lines past maxLines are dropped.
     */
    public final void setWidth(final int width) {
        this.lineCount = 0;
        final StringBuffer line = new StringBuffer();
        final int length = this.text.length();
        for (int i = 0; i <= length && this.lineCount < this.lines.length; ++i) {
            final char c = i < length ? this.text.charAt(i) : '\n';
            if (c == '\n' || c == '\\' && i + 1 < length && this.text.charAt(i + 1) == 'n') {
                if (c == '\\') {
                    ++i;
                }
                this.lines[this.lineCount++] = line.toString();
                line.setLength(0);
                continue;
            }
            line.append(c);
            if (line.length() > 1 && this.font.stringWidth(line.toString()) > width) {
                line.setLength(line.length() - 1);
                this.lines[this.lineCount++] = line.toString();
                line.setLength(0);
                line.append(c);
            }
        }
    }

    public final int getLineCount() {
        return this.lineCount;
    }

    /**
     * Draws lineCount lines from firstLine on, each lineGap pixels below the one before. The lines
     * were laid out for width, so with anchor 0 (TOP | LEFT) they start at x.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final int width, final int firstLine, final int lineCount, final int lineGap, final int anchor) {
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        for (int i = firstLine; i < this.lineCount && i < firstLine + lineCount; ++i) {
            graphics.drawString(this.lines[i], x, y + (i - firstLine) * (this.font.getHeight() + lineGap), anchor);
        }
    }
}
