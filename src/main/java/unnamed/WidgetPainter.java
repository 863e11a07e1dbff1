/*
 * Draws interface widgets on MIDP Graphics (lists, buttons, text fields, checkboxes, scroll
 * arrows, section labels and image panels), reading each colour from a table by fixed slot number.
 * The table, colors, is computed from the base palette by StringUtils.themeColors whenever
 * setTheme runs, so palette must be set before the theme is applied. resetPalette restores the
 * light base palette and applies Settings.theme. pickColor and pickCursorColor choose colours for
 * page elements and fall back to palette slots. Boxes, gradients, focus outlines and image drawing
 * are passed on to Painter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetPainter {
    /**
     * When true, pickColor ignores explicit element colours and always uses palette slots.
     */
    public boolean ignorePageColors;
    /**
     * A base palette with 34 slots; changing it has no effect on drawing until setTheme recomputes
     * colors.
     */
    public int[] palette;
    /**
     * Theme-adjusted colours that every draw method reads by slot, for example 0 for background
     * and 1 for foreground; null until setTheme first runs.
     */
    private int[] colors;
    /**
     * Drawn by drawPanel when it is given no image.
     */
    private Image icon;
    /**
     * pickCursorColor returns -1 while this is false.
     */
    private boolean enabled;
    /**
     * Stored for callers through the getter; no drawing in this class reads it.
     */
    private int lineGap;

    public WidgetPainter() {
        icon = StringUtils.loadImage("/image.png");
        enabled = true;
        lineGap = 4;
        // This must run last in the constructor: colors stays null until it does, and every getter
        // and draw method reads colors.
        resetPalette();
    }

    public final void setLineGap(int lineGap) {
        this.lineGap = lineGap;
    }

    public final int getLineGap() {
        return lineGap;
    }

    public final int getBackground() {
        return colors[0];
    }

    public final int getForeground() {
        return colors[1];
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Draws a boxed list with a 4-pixel gradient band at the top, then one line per element. Half
     * the spacing goes above the first line and between lines. Example: font height 12 and spacing
     * 6 put lines at y+3, y+18 and y+33. A null list draws nothing, not even the box, and height
     * does not limit how many lines are drawn.
     */
    public final void drawList(Vector lines, Font font, int x, int y, int width, int height, int spacing, Graphics graphics) {
        if (lines == null) {
            return;
        }
        Painter.drawBox(x, y, width, height, colors[4], colors[3], graphics);
        Painter.fillGradient(x + 1, y + 1, width - 2, 4, colors[19], colors[20], 1, false, graphics);
        int textX = 3 + x;
        graphics.setColor(colors[1]);
        int textY = y + spacing / 2;
        for (int index = 0; index < lines.size();) {
            // Each element must be a char array, or the cast throws ClassCastException.
            char[] chars = (char[])lines.elementAt(index);
            drawChars(chars, 0, chars.length, textX, textY, 20, graphics);
            textY += font.getHeight() + spacing / 2;
            index++;
        }

    }

    /**
     * The focused state changes the text colour from slot 24 to slot 23 and adds a focus outline
     * one pixel larger than the box. Text is cut to the width with fitText and centred vertically.
     * Example: height 20 and font height 14 put the text at y+3.
     */
    public final void drawButton(String text, int x, int y, int width, int height, boolean focused, Graphics graphics, byte fontId) {
        int fillColor = colors[22];
        int textColor = colors[24];
        int outlineColor = colors[21];
        Font font = graphics.getFont();
        if (focused)
            textColor = colors[23];
        Painter.drawBox(x, y, width, height, outlineColor, fillColor, graphics);
        int textX = x + 3;
        String fitted = StringUtils.fitText(text, width, font, fontId);
        int fontHeight = font.getHeight();
        graphics.setColor(textColor);
        Font previousFont = graphics.getFont();
        graphics.setFont(font);
        drawString(fitted, textX, y + (height - fontHeight) / 2, 20, graphics);
        graphics.setFont(previousFont);
        if (focused)
            Painter.drawFocus(x, y, width + 1, height + 1, graphics);
    }

    public static void drawText(String text, String secondText, Font font, int x, int y, int width, int height, int offset, boolean focused, boolean selected, boolean ignored, boolean enabled, Graphics graphics) {
        // The ignored argument is not passed on; false is passed in its place.
        Painter.drawText(text, secondText, font, x, y, width, height, offset, focused, selected, false, enabled, graphics);
    }

    private static void drawString(String text, int x, int y, int anchor, Graphics graphics) {
        // Null text is skipped, and text is always anchored at its top-left corner (Graphics.TOP |
        // Graphics.LEFT = 20).
        if (text != null)
            graphics.drawString(text, x, y, 20);
    }

    private static void drawChars(char chars[], int offset, int length, int x, int y, int anchor, Graphics graphics) {
        // Draws from the start of the array, anchored at the top-left.
        graphics.drawChars(chars, 0, length, x, y, 20);
    }

    /**
     * A color of 0x80000000 means "no explicit colour" and falls back to a palette slot. Setting
     * ignorePageColors also ignores explicit colours, so the palette wins for every element.
     */
    public final int pickColor(int color, boolean selected, boolean visited, boolean pressed, boolean loaded, boolean opened, boolean visible) {
        // For a selected element, checks run in this order: loaded, opened and visible together
        // give slot 13, then pressed gives 15, then visited gives 14, then any explicit colour,
        // and otherwise slot 11. Example: selected, pressed and visited returns slot 15.
        if (selected) {
            if (loaded && opened && visible) return colors[13];
            if (pressed) return colors[15];
            if (visited) return colors[14];
            
            // An explicit colour is still adjusted for the current theme through
            // StringUtils.themeColor.
            if (color != 0x80000000 && !ignorePageColors) return StringUtils.themeColor(color, Settings.theme);
            
            return colors[11];
        } else {
            // An unselected element ignores the state flags and uses its explicit colour or the
            // foreground.
            if (color != 0x80000000 && !ignorePageColors) return StringUtils.themeColor(color, Settings.theme);
            return colors[1];
        }

    }

    public final int pickCursorColor(boolean selected, boolean pressed, boolean visited, boolean visible) {
        // Returns slot 16 when pressed and slot 12 otherwise, but only while the painter is
        // enabled and the element is visible.
        if (enabled && visible)
            return pressed ? colors[16] : colors[12];
        else
            return -1;
    }

    /**
     * A selected field gets a background band two pixels taller than the font, centred in the
     * height, and its text is drawn in slot 2. The caller's colour is restored afterwards.
     * Example: height 20 and font height 14 give a band at y+2, 16 pixels tall, with text at y+3.
     */
    public final void drawTextField(char chars[], boolean selected, int x, int y, int width, int height, Graphics graphics) {
        int previousColor = graphics.getColor();
        int fontHeight = graphics.getFont().getHeight();
        if (selected) {
            fillBackground(x, y + (height - fontHeight - 2) / 2, width, fontHeight + 2, graphics);
            graphics.setColor(colors[2]);
        } else {
            graphics.setColor(colors[1]);
        }
        drawChars(chars, 0, chars.length, x + 1, y + (height - fontHeight) / 2, 20, graphics);
        graphics.setColor(previousColor);
    }

    /**
     * Leaves the graphics colour set to slot 18, so callers must set the text colour afterwards,
     * as they do.
     */
    private void fillBackground(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(colors[18]);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawFrame(int x, int y, int width, int height, Graphics graphics) {
        Painter.drawBox(x, y, width, height, colors[10], colors[9], graphics);
    }

    /**
     * The 16-pixel check box sits 2 pixels right of x and 4 pixels down. The label and its
     * selection band both start 22 pixels right of the original x, and the band is 22 pixels
     * narrower than the width.
     */
    public final void drawCheckbox(char chars[], boolean checked, boolean selected, int x, int y, int width, int height, int offset, Graphics graphics) {
        graphics.setColor(colors[12]);
        y += 4;
        x += 2;
        drawCheck(checked, x, y, graphics);
        y -= 4;
        if (selected) {
            fillBackground(x + 16 + 4, y + offset / 2, width - 16 - 6, height, graphics);
            graphics.setColor(colors[2]);
        } else {
            graphics.setColor(colors[1]);
        }
        drawChars(chars, 0, chars.length, x + 16 + 2 + 2, y + 2, 20, graphics);
    }

    /**
     * A 14-pixel square fill (slot 5) with an inner border (slot 7), inside a 16-pixel outer
     * border (slot 6). The tick is three stacked V strokes in slot 8 that meet at x+7, making it
     * three pixels thick.
     */
    public final void drawCheck(boolean checked, int x, int y, Graphics graphics) {
        graphics.setColor(colors[5]);
        graphics.fillRect(x + 1, y + 1, 14, 14);
        graphics.setColor(colors[7]);
        Painter.drawBorder(x + 1, y + 1, 14, 14, graphics);
        graphics.setColor(colors[6]);
        Painter.drawBorder(x, y, 16, 16, graphics);
        if (checked) {
            graphics.setColor(colors[8]);
            graphics.drawLine(x + 5, y + 7, x + 7, y + 9);
            graphics.drawLine(x + 11, y + 5, x + 7, y + 9);
            graphics.drawLine(x + 5, y + 8, x + 7, y + 10);
            graphics.drawLine(x + 11, y + 6, x + 7, y + 10);
            graphics.drawLine(x + 5, y + 9, x + 7, y + 11);
            graphics.drawLine(x + 11, y + 7, x + 7, y + 11);
        }
    }

    public final void drawScrollbar(Graphics graphics, int x, int y, int length, boolean atTop) {
        // The arrow sits at the top of the bar or 16 pixels below its end. Eight nested diamonds
        // shrink from 16 to 2 pixels and rise one pixel each, so the later, darker slots draw over
        // the inner part. Then a 2-pixel-wide bar of the given length is drawn.
        int arrowY = atTop ? y : y + length + 16;
        drawArrow(graphics, x, arrowY - 1, 16, colors[28]);
        drawArrow(graphics, x, arrowY - 2, 14, colors[29]);
        drawArrow(graphics, x, arrowY - 3, 12, colors[29]);
        drawArrow(graphics, x, arrowY - 4, 10, colors[30]);
        drawArrow(graphics, x, arrowY - 5, 8, colors[31]);
        drawArrow(graphics, x, arrowY - 6, 6, colors[31]);
        drawArrow(graphics, x, arrowY - 7, 4, colors[31]);
        drawArrow(graphics, x, arrowY - 8, 2, colors[31]);
        graphics.setColor(colors[25]);
        graphics.fillRect(x, y, 2, length);
    }

    /**
     * Draws a diamond outline whose bottom point is at row y and which is size pixels tall, two
     * pixels wide at each point. Example: size 4 covers rows y-3 to y and columns x-1 to x+2.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, int color) {
        graphics.setColor(color);
        graphics.drawLine((x - size / 2) + 1, (y - size / 2) + 1, x, y);
        graphics.drawLine(x + 1, y, x + size / 2, (y - size / 2) + 1);
        graphics.drawLine((x - size / 2) + 1, y - size / 2, x, (y - size) + 1);
        graphics.drawLine(x + 1, (y - size) + 1, x + size / 2, y - size / 2);
    }

    // Base colours of a palette; 1 is the dark variant, anything else the light one.
    public static int[] createPalette(int theme) {
        // Each call returns a new array of 34 entries, slots 0 to 33, and this class reads every
        // one of those slots.
        switch (theme) {
        case 1:
            return (new int[] { 855568, 5329233, 11711154, 2236962, 2829099, 2105376, 2829099, 1973790, 2048093,
                1644825, 2434341, 1127510, 1127510, 5336973, 4140901, 1856098, 346133, 2039583, 2048093,
                1842204, 2236962, 2829099, 2302755, 5132369, 4144959, 1140394, 11194367, 17599, 10264996,
                16777215, 1994404, 2726116, 2236962, 2105376 });
        default:
            return (new int[] { 16777215, 0, 16777215, 16777215, 10132122, 16777215, 8947848, 14277081, 94413,
                16777215, 10132122, 943272, 1020910, 16777215, 11497414, 1616038, 35584, 16251130, 562678,
                14013909, 16777215, 11517640, 16777215, 9151931, 12502474, 1140394, 11194367, 17599, 10264996,
                16777215, 1994404, 2726116, 11184810, 14406609 });
        }
    }

    /**
     * palette must be assigned before setTheme, because setTheme derives colors from it. Clearing
     * ignorePageColors re-enables explicit element colours in pickColor.
     */
    public final void resetPalette() {
        // Base 0 is the light palette; the saved theme is then applied to it through setTheme.
        palette = createPalette(0);
        ignorePageColors = false;
        setTheme(Settings.theme);
    }

    public final int getAccentColor() {
        return colors[26];
    }

    public final int getHighlightColor() {
        return colors[27];
    }

    /**
     * Style 0 draws a section header: a filled strip (slot 17 with a bottom rule in slot 33, or
     * slot 12 with slot-13 text when selected) and a toggle triangle at the right. Any other style
     * draws a 12-pixel icon from /mtt.png, using the left tile when collapsed and the right tile
     * when expanded, shifts the text 16 pixels right, and outlines the label when selected. If
     * that image fails to load, the text stays at x.
     */
    public final void drawLabel(String text, byte style, boolean selected, boolean expanded, int x, int y, int width, int height, Graphics graphics,
                                byte fontId) {
        int textColor = colors[1];
        int textX = x;
        if (style == 0) {
            if (selected)
                textColor = colors[13];
            if (!selected) {
                graphics.setColor(colors[17]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(colors[33]);
                graphics.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
            } else {
                graphics.setColor(colors[12]);
                graphics.fillRect(x, y, width, height);
            }
            // keep the arrow size even
            int arrowSize = Settings.getFont(fontId).getHeight() / 2 - 2;
            // Example: font height 18 gives 7, which is bumped to 8; font height 16 gives 6, which
            // stays 6.
            if (arrowSize % 2 == 1)
                arrowSize++;
            drawToggleArrow(graphics, x, y, width, height, expanded, selected, arrowSize);
        } else {
            Image image = StringUtils.loadImage("/mtt.png");
            if (image != null) {
                int iconY = y + (height - 12) / 2;
                if (expanded)
                    Painter.drawImageRegion(image, x + 2, iconY, 12, 0, 12, 12, graphics);
                else
                    Painter.drawImageRegion(image, x + 2, iconY, 0, 0, 12, 12, graphics);
                textX = x + 12 + 4;
            }
        }
        graphics.setFont(Settings.getFont(fontId));
        graphics.setColor(textColor);
        byte offset = Settings.getFontOffset(fontId);
        int fontHeight = Settings.getFontHeight(fontId);
        // Centres by the font's stored height and raises the text by that font's offset.
        drawString(text, textX, y + (height - fontHeight) / 2 - offset, 20, graphics);
        if (style != 0 && selected)
            Painter.drawFocus(x, y, width, height, graphics);
    }

    /**
     * The triangle starts 20 pixels left of the right edge. Expanded, it points down and is size
     * wide and size/2 tall. Collapsed, it points right and is size tall and size/2 wide. Example:
     * size 8 gives an 8x4 or a 4x8 triangle.
     */
    private void drawToggleArrow(Graphics graphics, int x, int y, int width, int height, boolean expanded, boolean selected, int size) {
        graphics.setColor(selected ? colors[13] : colors[1]);
        if (expanded) {
            int arrowX = x + width - 20;
            int arrowY = y + (height - size / 2) / 2;
            graphics.fillTriangle(arrowX, arrowY, arrowX + size, arrowY, arrowX + size / 2, arrowY + size / 2);
        } else {
            int arrowX = x + width - 20;
            int arrowY = y + (height - size) / 2;
            graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + size, arrowX + size / 2, arrowY + size / 2);
        }
    }

    public final void setTheme(byte theme) {
        // Must run again after any change to palette, because colors is a copy derived from it.
        colors = StringUtils.themeColors(palette, theme);
    }

    /**
     * With no image, draws a bordered placeholder clipped to the rectangle, with the icon at its
     * top-left and the text to its right. With an image, only that image is drawn. area is passed
     * to Painter.drawImage in both cases.
     */
    public final void drawPanel(Graphics graphics, Image image, String text, byte fontId, int x, int y,
                                int width, int height, Rect area) {
        if (image == null) {
            // clipRect only narrows the existing clip, so the clip is saved here and restored once
            // drawing is done.
            Rect savedClip = StringUtils.getClip(graphics);
            graphics.clipRect(x, y, width, height);
            graphics.setColor(colors[32]);
            Painter.drawBorder(x, y, width, height, graphics);
            Painter.drawImage(icon, graphics, x + 1, y + 1, area);
            graphics.setFont(Settings.getFont(fontId));
            int textX = x + icon.getWidth() + 2;
            int textY = y - Settings.getFontOffset(fontId) + 2;
            drawString(text, textX, textY, 20, graphics);
            graphics.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
        } else {
            Painter.drawImage(image, graphics, x, y, area);
        }
    }
}
