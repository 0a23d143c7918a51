/*
 * Checks that the About command on the picker shows a drawn About page, that a key press returns
 * to the picker, and that browsing still works afterwards; every wait polls the running emulator.
 */
package unnamed;

import static unnamed.Emulator.await;
import static unnamed.Emulator.current;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AboutScreenTest {

    /** The page is drawn: a black screen with text in 0x00FFFF. */
    private static boolean drawn(AboutScreen about) throws Exception {
        // Reads the screen's private off-screen image; the result is true once its top-left pixel
        // is black and at least one pixel is exactly 0x00FFFF.
        Image screen = (Image) Emulator.field(about, "offscreenBuffer");
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        boolean text = false;
        for (int i = 0; i < rgb.length; i++)
            text |= (rgb[i] & 0xffffff) == 0x00ffff;
        return (rgb[0] & 0xffffff) == 0 && text;
    }

    @Test
    public void aboutShowsUntilKeyThenPickerBrowses() throws Exception {
        Emulator.start();
        for (int round = 0; round < 2; round++) { // a page closed earlier leaves the next one whole
            Emulator.command("About");
            await(() -> current() instanceof AboutScreen);
            AboutScreen about = (AboutScreen) current();
            await(() -> drawn(about));
            Thread.sleep(300); // shown a while, as to a reader
            Emulator.key(Canvas.FIRE);
            await(() -> current() instanceof ImagePickerCanvas);
        }
        ImagePickerCanvas picker = (ImagePickerCanvas) current();
        // A freshly started picker shows picture 1, so one RIGHT press must move it to 2.
        Emulator.key(Canvas.RIGHT);
        await(() -> picker.imageIndex == 2);
    }
}
