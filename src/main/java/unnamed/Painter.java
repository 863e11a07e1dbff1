package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens: bars, frames, gradients, skin images, scroll bars, text
 * boxes, buttons and the toast shown in the middle of the soft-key bar. Colours come from the
 * scheme set by setColorScheme (Theme.colors).
 */
public final class Painter {
    /** Height of the soft-key bar at the bottom of the screen. */
    public static int bottomBarHeight = Theme.getFont().getHeight() + 6;
    /** Height of a title bar. */
    public static int headerHeight = Theme.getFont().getHeight() + 6;
    /** Pointer y offset of list hit tests. */
    public static int pointerOffset;
    /** Draw through an off-screen buffer (devices with enough memory). */
    public static boolean useBuffer;
    /**
     * Every scheme in use needs at least 48 entries, since indexes up to 47 are read.
     */
    private static int[] scheme = Theme.colors;
    private static String toast;
    private static long toastUntil;
    private static Timer timer;

    private Painter() {
    }

    public static void setColorScheme(int[] colors) {
        scheme = colors;
    }

    /** Asks the renderer to draw the whole page again on the next paint. */
    public static void setRedraw(boolean redraw) {
        if (redraw) {
            Palette.getRenderer().invalidate(null);
        }
    }

    public static void drawBorder(int x, int y, int w, int h, Graphics g) {
        // lcdui's drawRect covers w+1 by h+1 pixels, so one is taken off each side to stay inside
        // w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Fills with fill and outlines with outline. */
    public static void drawBox(int x, int y, int w, int h, int outline, int fill, Graphics g) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(outline);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A gradient from c1 to c2, top to bottom (left to right when horizontal), in step-pixel bands. */
    public static void fillGradient(int x, int y, int w, int h, int c1, int c2, int step, boolean horizontal, Graphics g) {
        int n = horizontal ? w : h;
        // A step of 0 or less would never move i forward.
        if (step < 1) {
            step = 1;
        }
        // Multiplying before dividing keeps the fraction: from 0x000000 to 0xFF0000 with n = 100,
        // i = 50 gives red 255*50/100 = 127. When n is 0 the loop never runs, so nothing divides
        // by zero.
        for (int i = 0; i < n; i += step) {
            int r = ((c1 >> 16) & 255) + (((c2 >> 16) & 255) - ((c1 >> 16) & 255)) * i / n;
            int gr = ((c1 >> 8) & 255) + (((c2 >> 8) & 255) - ((c1 >> 8) & 255)) * i / n;
            int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / n;
            g.setColor(r, gr, b);
            // The last band is cut to what is left: n = 10 and step = 4 give bands of 4, 4 and 2.
            int s = Math.min(step, n - i);
            if (horizontal) {
                g.fillRect(x + i, y, s, h);
            } else {
                g.fillRect(x, y + i, w, s);
            }
        }
    }

    /** Paints a skin image over the area, repeated along x and/or y, clipped to the area. */
    public static void drawImage(Image img, int x, int y, int w, int h, boolean repeatX, boolean repeatY, Graphics g) {
        if (img == null) {
            return;
        }
        // clipRect only narrows the clip, so the caller's clip is saved here and put back
        // afterwards.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int iw = img.getWidth(), ih = img.getHeight();
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
                // Without repeatX one copy is drawn at x; without repeatY the outer loop stops
                // after the first row.
                if (!repeatX) {
                    break;
                }
            }
            if (!repeatY) {
                break;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws an image at x,y, clipped to area when area is not null. */
    public static void drawImage(Image img, Graphics g, int x, int y, Rect area) {
        if (img == null) {
            return;
        }
        if (area == null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(area.x, area.y, area.width, area.height);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawImageRegion(Image img, int x, int y, int srcX, int srcY, int w, int h, Graphics g) {
        if (img != null) {
            g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The background of a selected list row. */
    public static void drawHighlight(int x, int y, int w, int h, Graphics g) {
        fillGradient(x, y, w, h, scheme[16], scheme[17], 1, false, g);
    }

    public static void drawFocus(int x, int y, int w, int h, Graphics g) {
        g.setColor(scheme[26]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A one-line text box: the text (or hint when the text is empty) from offset pixels in, a
     * focus frame when focused, the selection colours when selected.
     */
    public static void drawText(String text, String hint, Font font, int x, int y, int w, int h, int offset, boolean focused, boolean selected, boolean unused, boolean enabled, Graphics g) {
        drawBox(x, y, w, h, focused ? scheme[26] : scheme[47], selected ? scheme[16] : scheme[46], g);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Inset so the text never paints over the frame.
        g.clipRect(x + 2, y + 1, w - 4, h - 2);
        g.setFont(font);
        String s = text;
        int color = selected ? scheme[2] : scheme[1];
        // The hint takes the hint colour. A disabled box also takes that colour, even when
        // selected.
        if (s == null || s.length() == 0) {
            s = hint;
            color = scheme[10];
        }
        if (!enabled) {
            color = scheme[10];
        }
        g.setColor(color);
        // offset moves the text left, so the end of a long text can be scrolled into view.
        Theme.drawString(s, x + 2 - offset, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawButton(boolean focused, int x, int y, int w, int h, String label, Graphics g) {
        g.setFont(Theme.getFont());
        Palette.getWidgetPainter().drawButton(label, x, y, w, h, focused, g, (byte) Settings.fontSize);
    }

    /** A 4-pixel bar ending at rightX; the thumb shows pos/total of h. Nothing when all fits. */
    public static void drawScrollBar(int pos, int total, int rightX, int y, int h, Graphics g) {
        // Returning when total <= h also keeps total - h above zero for the division below.
        if (total <= h || h <= 0) {
            return;
        }
        g.setColor(scheme[14]);
        g.fillRect(rightX - 4, y, 4, h);
        // The thumb is in proportion but at least 8 px: h = 100 and total = 400 give 25. Total
        // 10000 gives 1, which is raised to 8.
        int thumb = Math.max(8, h * h / total);
        // pos is clamped to 0..total-h. With h = 100, total = 400 and pos = 150 the thumb starts
        // 75*150/300 = 37 px down.
        int top = y + (h - thumb) * Math.max(0, Math.min(pos, total - h)) / (total - h);
        g.setColor(scheme[15]);
        g.fillRect(rightX - 4, top, 4, thumb);
    }

    public static void drawTitle(String title, int x, int y, int w, int h, Graphics g) {
        fillGradient(x, y, w, h, scheme[3], scheme[4], 1, false, g);
        g.setColor(scheme[44]);
        g.setFont(Theme.getFont());
        if (title != null) {
            Theme.drawString(StringUtils.truncate(title, w - 6, Theme.getFont(), Settings.getEllipsis()), x + 3,
                    y + (h - Theme.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /** The soft-key bar along the bottom of the screen, with the toast between the labels. */
    public static void drawSoftKeys(Rect screen, String left, String right, Graphics g) {
        int y = screen.y + screen.height - bottomBarHeight;
        fillGradient(screen.x, y, screen.width, bottomBarHeight, scheme[3], scheme[4], 1, false, g);
        g.setColor(scheme[6]);
        g.drawLine(screen.x, y, screen.x + screen.width - 1, y);
        Font font = Theme.getFont();
        g.setFont(font);
        g.setColor(scheme[5]);
        int ty = y + (bottomBarHeight - font.getHeight()) / 2;
        int lw = 0;
        if (left != null) {
            Theme.drawString(left, screen.x + 3, ty, Graphics.TOP | Graphics.LEFT, g);
            // The 6 px margin keeps the toast clear of the label.
            lw = font.stringWidth(left) + 6;
        }
        int rw = 0;
        if (right != null) {
            Theme.drawString(right, screen.x + screen.width - 3, ty, Graphics.TOP | Graphics.RIGHT, g);
            rw = font.stringWidth(right) + 6;
        }
        // A negative toastUntil keeps the toast until showToast replaces or hides it.
        if (toast != null && (toastUntil < 0 || System.currentTimeMillis() < toastUntil)) {
            // The toast is centred in the space left between the two labels and cut to fit it.
            int w = screen.width - lw - rw;
            String s = StringUtils.truncate(toast, w - 6, font, Settings.getEllipsis());
            int sw = font.stringWidth(s) + 6;
            int sx = screen.x + lw + (w - sw) / 2;
            g.setColor(scheme[11]);
            g.fillRect(sx, y + 1, sw, bottomBarHeight - 2);
            g.setColor(scheme[13]);
            g.drawRect(sx, y + 1, sw - 1, bottomBarHeight - 3);
            g.setColor(scheme[12]);
            Theme.drawString(s, sx + 3, ty, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /** Clears the area under an overlay to the screen background. */
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(scheme[0]);
        g.fillRect(x, y, w, h);
    }

    /** Shows text in the soft-key bar for ms milliseconds; -1 keeps it, null hides it. */
    public static void showToast(String text, long ms) {
        toast = text;
        // ms of 0 sets an end time that has already passed, so the toast is never painted.
        toastUntil = ms < 0 ? -1 : System.currentTimeMillis() + ms;
        repaintBar();
        // Nothing else may repaint the bar when the time runs out. This repaint comes 10 ms late
        // so the check above already finds the toast expired.
        if (text != null && ms > 0) {
            schedule(new TimerTask() {
                public void run() {
                    repaintBar();
                }
            }, ms + 10);
        }
    }

    /** Runs task once after ms milliseconds on the one shared timer thread. */
    static synchronized void schedule(TimerTask task, long ms) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(task, ms);
    }

    private static void repaintBar() {
        AppController host = AppController.instance();
        if (host != null) {
            // Only the soft-key strip at the bottom is repainted.
            host.repaint(0, host.getHeight() - bottomBarHeight, host.getWidth(), bottomBarHeight);
        }
    }

    /** The text textId with the key that runs cmd ("#: cancel full screen"), null when no key does. */
    public static String getHint(int cmd, short textId) {
        String key = Theme.keyName(cmd);
        // A command with no key has no hint, not a hint without a key.
        return key == null ? null : key + ": " + ListPanel.getMessage(textId);
    }

    /** A user action by its code; nothing records it. */
    public static void postCommand(byte code, int n) {
    }
}
