/*
 * Walks the greeting flow through the emulator: the picker's first screen and its wrapping arrows,
 * the recipients form opened with OK, resizing that form by a typed recipient count, sending one
 * MMS per number, the live character count, reset, and Exit through the ad screen. Each test
 * starts a fresh app instance. Sent messages are read from the emulator's MMS connection record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.await;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.key;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.mms.Connection;

public class GreetingFlowTest {

    /**
     * Reads one pixel as 0xRRGGBB, with the alpha byte dropped.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsPickerWithPictureOneAndArrows() throws Exception {
        Emulator.start();
        ImagePickerCanvas picker = (ImagePickerCanvas) current();
        assertEquals(1, picker.imageIndex);
        // Waits up to 5 s for the launch thread to end, which shows that startApp returned.
        Emulator.launcher.join(5000);
        assertFalse("startApp returns", Emulator.launcher.isAlive());
        Thread.sleep(500);
        Image screen = (Image) Emulator.field(picker, "offscreenBuffer");
        int w = picker.width, h = picker.height;
        // The screen centre must match the top-left colour of picture 1. Both arrow images share
        // one colour, which must appear 10 pixels in from each side, just below the middle.
        assertEquals(pixel(Image.createImage("/1.jpg"), 0, 0), pixel(screen, w / 2, h / 2));
        int arrow = pixel(Image.createImage("/a1.png"), 0, 0);
        assertEquals(arrow, pixel(Image.createImage("/a2.png"), 0, 0));
        assertEquals(arrow, pixel(screen, 10, h / 2 + 6));
        assertEquals(arrow, pixel(screen, w - 10, h / 2 + 6));
        // Any black pixel in a 60 by 15 band near the top centre counts as the drawn title.
        boolean title = false;
        for (int x = w / 2 - 30; x < w / 2 + 30; x++)
            for (int y = 10; y < 25; y++)
                title |= pixel(screen, x, y) == 0;
        assertTrue("Select Image is drawn", title);
    }

    @Test
    public void arrowsBrowseAndWrap() throws Exception {
        Emulator.start();
        final ImagePickerCanvas picker = (ImagePickerCanvas) current();
        int[] keys = {Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT, Canvas.RIGHT};
        // Traces 1 to 2, then back to 1; LEFT from 1 wraps to 22, and RIGHT from 22 wraps to 1.
        final int[] expected = {2, 1, 22, 1};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            final int index = expected[i];
            await(() -> picker.imageIndex == index);
        }
    }

    /**
     * Starts the app and presses RIGHT the given number of times, waiting after each press for the
     * index to follow. Then it chooses OK and returns the form's command listener; the chosen
     * picture is rights + 1.
     */
    private static IQRecipients openRecipients(int rights) throws Exception {
        Emulator.start();
        final ImagePickerCanvas picker = (ImagePickerCanvas) current();
        for (int i = 1; i <= rights; i++) {
            key(Canvas.RIGHT);
            final int index = i + 1;
            await(() -> picker.imageIndex == index);
        }
        command("OK");
        await(() -> current() instanceof Form);
        return (IQRecipients) Emulator.listener(current());
    }

    private static TextField item(IQRecipients recipients, int i) {
        return (TextField) recipients.form.get(i);
    }

    @Test
    public void okOpensRecipientsForChosenPicture() throws Exception {
        IQRecipients recipients = openRecipients(2);
        // Two RIGHT presses from picture 1 give picture 3; the label count of 15 is the length of
        // "Happy Holidays!".
        assertEquals(3, recipients.imageIndex);
        assertEquals(2, recipients.form.size());
        assertEquals("Phone Number 1", item(recipients, 0).getLabel());
        assertEquals("Text Message (15)", item(recipients, 1).getLabel());
        assertEquals("Happy Holidays!", item(recipients, 1).getString());
    }

    /**
     * Opens the count form, types the count and confirms, then waits for either a refusal alert or
     * the rebuilt form with more than one item.
     */
    private static void count(String count) throws Exception {
        command("Number Of Recipients");
        await(() -> ((Form) current()).get(0) instanceof TextField && ((Form) current()).size() == 1);
        ((TextField) ((Form) current()).get(0)).setString(count);
        command("OK");
        await(() -> current() instanceof Alert || ((Form) current()).size() > 1);
    }

    @Test
    public void numberOfRecipientsRebuildsOrRefuses() throws Exception {
        IQRecipients recipients = openRecipients(0);
        item(recipients, 0).setString("5550001");
        count("3");
        // Three phone fields plus the message field make four items, and the number typed before
        // the rebuild is kept.
        assertEquals(4, recipients.form.size());
        for (int i = 0; i < 3; i++)
            assertEquals("Phone Number " + (i + 1), item(recipients, i).getLabel());
        assertEquals("5550001", item(recipients, 0).getString());

        // Both 21 and an empty count are refused with an alert that leaves the form and its
        // numbers unchanged; dismissing the alert returns to the form.
        for (String refused : new String[] {"21", ""}) {
            count(refused);
            assertEquals("Incorrect Number Of Recipients", ((Alert) current()).getString());
            assertEquals(4, recipients.form.size());
            assertEquals("5550001", item(recipients, 0).getString());
            Emulator.display().commandAction(Alert.DISMISS_COMMAND, current());
            await(() -> current() == recipients.form);
        }
    }

    @Test
    public void sendSendsOneMmsPerRecipient() throws Exception {
        final IQRecipients recipients = openRecipients(1);
        count("2");
        item(recipients, 0).setString("");
        Connection.sent.removeAllElements();
        command("Send");
        // An empty first number is refused with an alert right after Send.
        assertEquals(StringConstants.STR_INVALID_PHONE, ((Alert) current()).getString());

        Emulator.display().commandAction(Alert.DISMISS_COMMAND, current());
        await(() -> current() == recipients.form);
        item(recipients, 0).setString("5550001");
        item(recipients, 1).setString("5550002");
        command("Send");
        await(() -> Connection.sent.size() == 2 && current() instanceof Alert
                && ((Alert) current()).getString().startsWith(StringConstants.STR_SMS_SENT));
        // Each MMS carries picture 2, chosen with one RIGHT press, as a PNG whose size matches the
        // resource file, plus the 15-byte greeting as UTF-8 text.
        String png = " | id0 image/png null " + new java.io.File("src/main/resources/2.png").length() + " bytes";
        for (int i = 1; i <= 2; i++)
            assertTrue(Connection.sent.contains("MMS to mms://555000" + i + ":unnamed.IQHappyHolidays"
                    + " subject \"Acme Happy Holidays MMS\"" + png
                    + " | id1 text/plain UTF-8 15 bytes \"Happy Holidays!\""));
        // The alert names one of the two receivers, so the pattern allows either.
        assertTrue(((Alert) current()).getString().matches("Message sent to the Phone's MMS manager. \nReceiver: 555000[12]"));
    }

    @Test
    public void messageLabelCountsCharacters() throws Exception {
        IQRecipients recipients = openRecipients(0);
        recipients.messageField.setString("Merry Xmas");
        recipients.itemStateChanged(recipients.messageField); // as the form does while the user types
        assertEquals("Text Message (10)", recipients.messageField.getLabel());
    }

    @Test
    public void resetEmptiesNumbersAndMessage() throws Exception {
        IQRecipients recipients = openRecipients(0);
        item(recipients, 0).setString("5550001");
        command("Reset");
        assertEquals("", item(recipients, 0).getString());
        assertEquals("", recipients.messageField.getString());
        assertEquals("Text Message (0)", recipients.messageField.getLabel());
    }

    @Test
    public void exitOpensAdScreenAndExitThereEnds() throws Exception {
        Emulator.start();
        command("Exit");
        await(() -> current() instanceof IQMainForm);

        // Exit on the picker opens the ad screen; Exit on the recipients form also leads there,
        // and Exit on the ad screen ends the app.
        IQHappyHolidays app = (IQHappyHolidays) MIDletBridge.getCurrentMIDlet();
        openRecipients(0);
        command("Exit");
        await(() -> current() instanceof IQMainForm);
        command("Exit");
        await(() -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
