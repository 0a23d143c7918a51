/*
 * Drives the ad injector against the stub server: placeholders before a reply and after failures,
 * rotation, impression counts kept between instances and sent with the user id, the click request,
 * and parsing of the ad reply. Several tests restart the app through adScreen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.await;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import LorviTro.Ad;
import LorviTro.LorviTro;
import stubs.StubServer;

public class AdScreenTest {

    /**
     * Text of ad 101, the first ad the stub serves; adScreen waits for it on screen.
     */
    static final String FIRST = "Half price on warm boots until New Year";
    static IQHappyHolidays app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emulator.start();
    }

    /**
     * Polls getAd until ad 101 comes back; the third argument shows up as the channel in the
     * request the stub records, so each test uses its own channel.
     */
    static LorviTro served(int slot, int refreshSeconds) throws Exception {
        LorviTro ads = new LorviTro(app, 0, slot, refreshSeconds);
        await(() -> ads.getAd().id == 101);
        return ads;
    }

    static Ad shown(IQMainForm screen) throws Exception {
        return (Ad) Emulator.field(screen, "currentAd");
    }

    /** Opens the ad screen from the picker and waits for the first served ad on it. */
    static IQMainForm adScreen() throws Exception {
        app = Emulator.start();
        command("Exit");
        await(() -> current() instanceof IQMainForm);
        IQMainForm screen = (IQMainForm) current();
        await(() -> shown(screen) != null && FIRST.equals(shown(screen).getText()));
        return screen;
    }

    @Test
    public void showsLoadingThenFirstServedAd() throws Exception {
        // Right after construction no reply has arrived yet, so the loading placeholder comes
        // back.
        assertEquals("Please wait.. Loading..", new LorviTro(app, 0, 1, 60).getAd().getText());
        adScreen();
    }

    @Test
    public void rotatesAfterRefreshTimeAndOnNextAd() throws Exception {
        LorviTro ads = served(2, 1);
        // With a one-second refresh, 1100 ms is past the refresh time, so getAd moves on to 102;
        // nextAd then goes to 103 and wraps back to 101.
        Thread.sleep(1100);
        assertEquals(102, ads.getAd().id);
        ads.nextAd();
        assertEquals(103, ads.getAd().id);
        ads.nextAd();
        assertEquals(101, ads.getAd().id);
    }

    @Test
    public void impressionsAreKeptAndSentWithTheUserId() throws Exception {
        LorviTro first = served(3, 0);
        first.getAd();
        first.nextAd();
        assertEquals("101-1,102-1", first.serializeImpressions());
        String user = first.clickUrl.substring(first.clickUrl.indexOf("userID=") + 7);

        // A new instance on the same channel already reports the counts, so they outlive the
        // instance that made them; its next request carries them along with the user id.
        LorviTro next = new LorviTro(app, 0, 3, 0);
        assertEquals("101-1,102-1", next.serializeImpressions());
        next.getAd();
        await(() -> StubServer.requests.lastElement().toString().endsWith(
                ", channel 3, userAgent MicroEmulator-2.0, userID " + user + ", impressions 101-1,102-1"));
    }

    @Test
    public void noPublisherOrNoServerShowsFreeSoftware() throws Exception {
        LorviTro unknown = new LorviTro(app, 9, 0, 0);
        unknown.getAd();
        await(() -> unknown.getError().length() > 0);
        assertEquals("Developer id 9 is not registered", unknown.getError());
        assertEquals("Free software", unknown.getAd().getText());

        // Binding port 0 and then closing the socket leaves a port nothing listens on. The proxy
        // is pointed there so the request fails, and finally points it back at the stub so later
        // tests still reach it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Emulator.proxy(closed.getLocalPort());
        try {
            LorviTro unreachable = new LorviTro(app, 0, 4, 0);
            unreachable.getAd();
            await(() -> unreachable.getError().length() > 0);
            assertEquals("Connection error", unreachable.getError());
            assertEquals("Free software", unreachable.getAd().getText());
        } finally {
            Emulator.proxy(Emulator.server.getAddress().getPort());
        }
    }

    @Test
    public void linesCutShortAreSkipped() throws Exception {
        LorviTro ads = new LorviTro(app, 0, 7, 0);
        Method handle = AdRequestThread.class.getDeclaredMethod("handleResponse", String.class);
        handle.setAccessible(true);
        // The reply is a user id line, then ad lines with fields joined by "__"; ad 5 has only two
        // fields and is skipped, and ad 7, with three, becomes the ad.
        handle.invoke(new AdRequestThread(0, 7, "", "", ads, app), "userID\nad=5__Winter\nad=7__Boots__Warm\n");
        assertEquals(7, ads.getAd().id);
    }

    @Test
    public void dismissDropsImpressionAndShowsFreeSoftware() throws Exception {
        LorviTro ads = served(6, 0);
        ads.dismissAd((Canvas) current());
        assertEquals("Free software", ads.getAd().getText());
        assertEquals("", ads.serializeImpressions());
    }

    @Test
    public void keyFollowsServedAdAndEnds() throws Exception {
        adScreen();
        IQHappyHolidays shown = app;
        LorviTro ads = (LorviTro) Emulator.field(current(), "adManager");
        // A new instance reads the stored count: ad 101 was shown once on the ad screen.
        assertEquals("101-1", new LorviTro(app, 0, 0, 0).serializeImpressions());
        Emulator.messages.removeAllElements();
        // FIRE on the ad screen leaves the app and asks the device to open clickUrl with the
        // version, the ad id as clickID and the counts as imps. The stored counts are empty
        // afterwards.
        Emulator.key(Canvas.FIRE);
        await(() -> MIDletBridge.getCurrentMIDlet() != shown && Emulator.messages.size() > 0);
        assertEquals("MIDlet requests that the device handle the following URL: " + ads.clickUrl
                + "&version=1.1&clickID=101&imps=101-1", Emulator.messages.firstElement());
        assertEquals("", new LorviTro(shown, 0, 0, 0).serializeImpressions());
    }

    @Test
    public void clickOnPlaceholders() throws Exception {
        LorviTro ads = new LorviTro(app, 9, 5, 0);
        Ad loading = ads.getAd();
        await(() -> ads.getError().length() > 0);
        Emulator.messages.removeAllElements();
        ads.onAdClick(loading);
        // Both placeholders are clicked, yet exactly one platform request may be recorded; the 300
        // ms sleep gives any further message time to arrive before the list is compared.
        ads.onAdClick(ads.getAd());
        await(() -> Emulator.messages.size() > 0);
        Thread.sleep(300);
        assertEquals("[MIDlet requests that the device handle the following URL: http://wap.getjar.com]",
                Emulator.messages.toString());
    }
}
