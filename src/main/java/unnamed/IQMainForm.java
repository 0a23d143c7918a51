package unnamed;

import LorviTro.Ad;
import LorviTro.LorviTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Ad screen: draws the current ad with a prompt. Any key reports the ad text, follows the ad
 * click, then exits.
 */
public class IQMainForm
        extends Canvas
        implements StringConstants, CommandListener {

    public Command exitCommand;
    public IQHappyHolidays app;

    public int appId = 0; // Ad service application ID
    public int slotId = 0; // Ad service slot ID

    public int lineHeight;
    

    private Ad currentAd = null;
    private LorviTro adManager = null;

    public static int canvasWidth, canvasHeight;

    public IQMainForm(IQHappyHolidays app) {
        this.exitCommand = new Command("Exit", Command.EXIT, 1);
        this.app = app;
        addCommand(exitCommand);
        setCommandListener(this);

        // Refreshes every 60 seconds. appId and slotId still hold their field defaults of 0 here.
        this.adManager = new LorviTro(app, appId, slotId, 60);

    }

    /**
     * Relies on paint having run, since currentAd is set only there.
     */
    public void keyPressed(int keyCode) {
        System.out.println("CALLED");
         MADICheck newUserThread;
         
         newUserThread = new MADICheck();
         newUserThread.start("Happy Holidays: "+currentAd.getText());
         
        adManager.onAdClick(currentAd);
        // Exits after the click whatever the platform request returned.
        app.exit();
    }

    public void paint(Graphics g) {
        int adTextXMargin = 10; //Number of pixels for each side (right & left) of the screen
        int adTextYMargin = 10; 

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.setColor(0, 0, 255);
        g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);

        g.setColor(103, 118, 150);

        Font font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        lineHeight = font.getHeight();

        // Here we start displaying the ad on the screen!

        canvasWidth = getWidth();
        int textY = 0;

        // Get the current ad.
        currentAd = adManager.getAd();

        // Set the maximum width to be 20 pixels less than
        // the screen width.
        currentAd.setMaxWidth(canvasWidth - adTextXMargin * 2);

        // Get rid of any pesky borders!
        currentAd.setBorder(0);

        // Set a light blue background.
        currentAd.setBackground(0xD9F4FF);

        // Draw the ad at coordinates 12, 10, don't
        // clip the ad vertically.
        currentAd.draw(this, g, 12, adTextYMargin, true);

        // Places the two prompt lines near the bottom, e.g. height 320 and line height 15 give 10
        // + 320 - 45 - 4 = 281, then 298 for the second line.
        textY += adTextYMargin + (canvasHeight - 3*lineHeight - 4);
        g.drawString("Press any Key", canvasWidth / 2, textY, Graphics.TOP
                | Graphics.HCENTER);

        textY += lineHeight + 2; // Plus space
        g.drawString("for more details", canvasWidth / 2, textY, Graphics.TOP
                | Graphics.HCENTER);
    }

    public void commandAction(Command c, Displayable d) {
        app.exit();
    }
}
