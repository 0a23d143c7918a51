/*
 * Checks the reports sent to the stub server: FIRE on the ad screen reports "Happy Holidays: "
 * followed by the ad text, go sends text that arrives unchanged and returns the reply, and go2
 * prints that reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.await;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import stubs.StubServer;

public class MadiCheckTest {

    @Test
    public void keyOnAdScreenReportsTheAdText() throws Exception {
        AdScreenTest.adScreen();
        Emulator.key(Canvas.FIRE);
        await(() -> StubServer.users.contains("Happy Holidays: " + AdScreenTest.FIRST));

        // The %, &, *, ü and + characters must reach the stub unchanged, and the reply gives the
        // count of registered users.
        String text = "Happy Holidays: 50% off & more * ü+";
        String reply = new MADICheck().go(text);
        assertEquals(text, StubServer.users.lastElement());
        assertEquals("New user " + StubServer.users.size() + " registered\n", reply);
    }

    @Test
    public void go2PostsTextAndPrintsReply() throws Exception {
        Emulator.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture what go2 prints, then restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            MADICheck.go2("Season's greetings & more");
        } finally {
            System.setOut(out);
        }
        assertEquals("Season's greetings & more", StubServer.users.lastElement());
        assertTrue(printed.toString().contains("New user " + StubServer.users.size() + " registered"));
    }
}
