package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen about page, redrawn every 100 ms on its own thread until any key is held; it then
 * hands control back to the host.
 */
public class AboutScreen extends GameCanvas implements Runnable, StringConstants{

    private boolean running = false;
    private Graphics graphics;
    private Font font;
    private int fontHeight;
    private int textY;
    private static int screenWidth, screenHeight, centerX, textAnchor;
    private IQHappyHolidays host;
    /**
     * Initial value only; each poll replaces it.
     */
    private int keyStates = getKeyStates();

    public AboutScreen(IQHappyHolidays host) {
        super(true);
        this.host = host;
        graphics = this.getGraphics();
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public void start() {
        running = true;
        setFullScreenMode(true);
        // The size change gives the canvas a new buffer, so draw through its new Graphics.
        graphics = this.getGraphics();

        fontHeight = font.getHeight();
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        textAnchor = Graphics.BASELINE | Graphics.HCENTER;

        // Started last, so the thread finds the fields it reads already set.
        Thread t = new Thread(this);
        t.start();
    }

    private void drawAboutText() {
        graphics.setColor(0x0000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFF);
        graphics.setFont(font);

        // Centres a six-line block, e.g. height 320 and font 20 give (320 - 120) / 2 + 20 = 120
        // for the first baseline.
        textY = (screenHeight - (fontHeight * 6))/2 + fontHeight;

        graphics.drawString("IQ Happy Holidays MMS", centerX, textY, textAnchor);
        textY += fontHeight;
        graphics.drawString("1.0", centerX, textY, textAnchor);
        textY += fontHeight;
        graphics.drawString("English", centerX, textY, textAnchor);
        textY += fontHeight;
        graphics.drawString("Northwind Apps", centerX, textY, textAnchor);
        textY += fontHeight;
        graphics.drawString("www.northwind-apps.example", centerX, textY, textAnchor);

        this.flushGraphics();
    }

    private void pollKeys() {
        keyStates = getKeyStates();
        // Any held key ends the loop; the host shows the picker, which runs its own thread.
        if (keyStates != 0) {
            host.showImagePicker();
            running = false;
            releaseResources();
        }
    }

    /**
     * Each page has its own font, so a page closed earlier can't clear the one now shown.
     */
    private void releaseResources() {
        host = null;
        graphics = null;
        font = null;
    }

    public void run() {
        while (running) {
            drawAboutText();
            pollKeys();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
