/*
 * Runs the app in MicroEmulator with no window and gives tests what a user has: keys, menu
 * commands, the current screen, plus private fields and a polling wait. The first start also
 * starts the stub HTTP server on a free port, points the HTTP proxy properties at it and collects
 * every MicroEmulator message. Each start launches a new app instance.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/**
 * Test helper: runs the MIDlet in-process in MicroEmulator's Headless mode, as README's start
 * command does in a window, with the stub server of stubs/ as the HTTP proxy.
 */
public class Emulator {

    /**
     * Filled by the listener added on first start; tests clear it before an action and then read
     * what followed.
     */
    public static final Vector messages = new Vector(); // What MicroEmulator shows, platformRequest among it
    static HttpServer server;
    static Thread launcher; // Ends once startApp has returned

    /**
     * Synchronized so that two callers cannot both find no server and start two.
     */
    public static synchronized IQHappyHolidays start() throws Exception {
        if (server == null) {
            server = StubServer.start(0, "stubs/ads.txt");
            proxy(server.getAddress().getPort());
            Message.addListener((level, title, text, e) -> messages.addElement(text));
        }
        // Remembers the MIDlet that is current before launch, so the wait can tell the new
        // instance from the old one and returns only once the new one shows its picker.
        final Object old = MIDletBridge.getCurrentMIDlet();
        launcher = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
                "--propertiesjad", "src/main/jad/IQHappyHolidays.jad", "unnamed.IQHappyHolidays"}));
        launcher.setDaemon(true);
        launcher.start();
        await(() -> MIDletBridge.getCurrentMIDlet() != old && current() instanceof ImagePickerCanvas);
        return (IQHappyHolidays) MIDletBridge.getCurrentMIDlet();
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Null while no MIDlet or display is set up, as between launches, so awaits that call this
        // keep polling.
        return midlet == null || midlet.getDisplayAccess() == null ? null : display().getCurrent();
    }

    /** Presses and releases the key of a game action, such as Canvas.RIGHT, on the current canvas. */
    static void key(int gameAction) {
        int code = ((Canvas) current()).getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Chooses the current screen's command with this label, as the user does from its menu. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public on Displayable, so it is reached by reflection. The match goes
        // to the display's commandAction, just as a menu choice would.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen))
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                return;
            }
        throw new AssertionError("No command " + label + " on " + screen);
    }

    /**
     * Reads the screen's command listener the same way; tests cast it to the object that handles a
     * form.
     */
    static Object listener(Displayable screen) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return m.invoke(screen);
    }

    static Object field(Object o, String name) throws Exception {
        // Walks from the object's class up through its superclasses, so inherited private fields
        // are found too.
        for (Class c = o.getClass();; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails after 15 seconds; an exception thrown by the condition ends
        // the wait at once.
        for (long end = System.currentTimeMillis() + 15000; !condition.call();) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            Thread.sleep(50);
        }
    }
}
