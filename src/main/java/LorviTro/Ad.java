package LorviTro;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.AdRequestThread;

/**
 * One ad: a title and a text, drawn word-wrapped in a box. Ads from the server (positive id) are
 * type 2; the injector's own placeholders are type 1. Each draw asks the canvas for a repaint
 * about a second later, so the screen keeps asking the injector for the current ad.
 */
public class Ad {

    /**
     * One Timer thread runs the delayed repaints of every ad, so a slow repaint call delays the
     * others.
     */
    private static final Timer timer = new Timer(); // Shared by all ads

    public int id;
    public LorviTro injector; // Set by the injector for type 2 ads

    private String title;
    private String text;
    private int maxWidth;
    private int border;
    private int background;
    private TimerTask repaintTask;

    public Ad(int id, String title, String text) {
        this.id = id;
        this.title = title;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        // The loading placeholder (id 0) and the free software ad (id -1) both count as type 1.
        return id > 0 ? 2 : 1;
    }

    /**
     * Cancels the pending repaint.
     */
    public synchronized void stop() {
        if (repaintTask != null)
            repaintTask.cancel();
        repaintTask = null;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    /**
     * Draws the box at x, y in the background colour with a border in the current colour, and the
     * title and text in the current colour and font. Without noVerticalClip only the first line
     * is drawn.
     */
    public void draw(final Canvas canvas, Graphics g, int x, int y, boolean noVerticalClip) {
        Font font = g.getFont();
        // Space left for text inside both borders, e.g. maxWidth 120 and border 2 give 116.
        int textWidth = maxWidth - 2 * border;
        Vector lines = new Vector();
        wrap(title, font, textWidth, lines);
        wrap(text, font, textWidth, lines);
        if (!noVerticalClip && lines.size() > 1)
            lines.setSize(1);

        // One font height per line plus both borders, e.g. 3 lines of height 14 with border 2 give
        // 46.
        int height = lines.size() * font.getHeight() + 2 * border;
        int color = g.getColor();
        // This fill, in the caller's colour, shows only as the border, because the inner fill
        // below covers the rest.
        g.fillRect(x, y, maxWidth, height);
        g.setColor(background);
        g.fillRect(x + border, y + border, textWidth, height - 2 * border);
        // The caller's colour is restored so the text is drawn in it.
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++)
            g.drawString((String) lines.elementAt(i), x + border, y + border + i * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);

        // Shares the lock with stop, so only one repaint is ever pending per ad.
        synchronized (this) {
            stop();
            repaintTask = new TimerTask() {
                public void run() {
                    canvas.repaint();
                }
            };
            timer.schedule(repaintTask, 1000);
        }
    }

    /*
     * Adds the words of text to lines, as many to a line as fit in width.
     */
    private static void wrap(String text, Font font, int width, Vector lines) {
        String line = "";
        String[] words = AdRequestThread.split(text, " ", 0);
        for (int i = 0; i < words.length; i++) {
            // Repeated spaces leave empty pieces, which are skipped.
            if (words[i].length() == 0)
                continue;
            String longer = line.length() == 0 ? words[i] : line + " " + words[i];
            // A word wider than width on its own still becomes a whole line; it is never broken.
            if (line.length() > 0 && font.stringWidth(longer) > width) {
                lines.addElement(line);
                line = words[i];
            } else {
                line = longer;
            }
        }
        if (line.length() > 0)
            lines.addElement(line);
    }
}
