/*
 * Switches the MIDlet between its screens. startApp obtains the Display and opens the image
 * picker. Every show method first calls doCleanup, then builds a fresh screen and makes it
 * current. The picker loop and the about screen run on their own threads, while the recipients
 * screen is built on the caller's thread through run. IQRecipients reads the public display field
 * in its constructor, so startApp must have run before showRecipients.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IQHappyHolidays extends MIDlet {
    public Display display;
    private ImagePickerCanvas pickerCanvas;
    private IQMainForm mainForm;
    private AboutScreen aboutScreen;
    private IQRecipients recipientsForm;

    public IQHappyHolidays() {
    }

    public void startApp() {
        this.display = Display.getDisplay(this);
        showImagePicker();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        
    }

    public void exit() {
        display = null;
        pickerCanvas = null;
        notifyDestroyed();
        destroyApp(false);
    }

    /**
     * Clears the picker, main form and about screen references; recipientsForm is only ever
     * replaced, by showRecipients.
     */
    public void doCleanup() {
        pickerCanvas = null;
        mainForm = null;
        aboutScreen = null;
    }

    public void showImagePicker() {
        doCleanup();
        pickerCanvas = new ImagePickerCanvas(this);
        display.setCurrent(pickerCanvas);
        // Started after setCurrent, so the canvas is already current. The loop runs on its own
        // thread, so startApp and the caller return and commands still reach the canvas.
        final ImagePickerCanvas canvas = pickerCanvas;
        new Thread(new Runnable() {
            public void run() {
                canvas.runLoop();
            }
        }).start();
    }

    public void showMainForm() {
        doCleanup();
        mainForm = new IQMainForm(this);
        display.setCurrent(mainForm);
    }

    public void showAboutScreen() {
        doCleanup();
        aboutScreen = new AboutScreen(this);
        display.setCurrent(aboutScreen);
        aboutScreen.start();
    }

    public void showRecipients(int imageIndex) {
        doCleanup();
        recipientsForm = new IQRecipients(this, imageIndex);
        recipientsForm.run();
    }

}
