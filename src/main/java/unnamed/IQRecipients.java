/*
 * Collects one to 20 phone numbers and a message, then sends the message with an image as an MMS
 * to each number through MMSSender. run attaches the commands and calls setRecipientCount(1),
 * which creates the first phone field and shows the form. The Number Of Recipients command opens a
 * separate count form, whose OK or Exit command feeds the typed value back through applyCount. The
 * state field records which form is up and decides what Exit does. phoneFields holds the TextField
 * objects themselves, so resizing keeps the text of the fields that remain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class IQRecipients
        implements CommandListener, StringConstants, ItemStateListener {

    public Form form = new Form("IQ Happy Holidays MMS");
    public Form countForm;
    public Vector phoneFields = new Vector();
    public TextField messageField = new TextField("Text Message", "Happy Holidays!", INT_MAX_INPUT_SIZE, TextField.ANY);
    public Command exitCommand = new Command("Exit", Command.OK, 7);
    public Command sendCommand = new Command("Send", Command.SCREEN, 4);
    public Command resetCommand = new Command("Reset", Command.BACK, 8);
    public TextField countField;
    public TextField phoneField;
    public Command recipientsCommand = new Command("Number Of Recipients", Command.SCREEN, 8);
    public Command okCommand = new Command("OK", Command.SCREEN, 4);
    public Display display;
    public int imageIndex;
    public IQHappyHolidays app;
    public int recipientCount = 0;
    public int state = 1;// 1-mainform, 2-count form
    public int sentCount = 0;
    public boolean sendFailed = false;

    public IQRecipients(IQHappyHolidays app, int imageIndex) {
        this.app = app;
        this.imageIndex = imageIndex;
        this.display = app.display;
    }

    public void run() {
        form.setItemStateListener(this);
        form.addCommand(exitCommand);
        form.addCommand(sendCommand);
        form.addCommand(resetCommand);
        form.addCommand(recipientsCommand);

        setRecipientCount(1);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            if (state == 1) {
                exitApp();
            } else {
                applyCount();
            }
        } else if (c == resetCommand) {
            resetForm();
        } else if (c == sendCommand) {
            // Cleared before each Send so that a failure from an earlier Send does not end this
            // one at once.
            sendFailed = false;

            // Sends in field order and stops before the next recipient once one fails: with
            // numbers "555", "" and "777", the first is sent, the second raises the alert and the
            // third is never tried. sentCount is incremented after every sendMessage call,
            // including one that returned early.
            for (int i = 0; i < recipientCount; i++) {
                if (sendFailed) {
                    return;
                }
                sendMessage(
                        ((TextField) phoneFields.elementAt(i)).getString(),
                        messageField.getString());
                sentCount++;
                System.out.println("Trimit catre:" + ((TextField) phoneFields.elementAt(i)).getString());
            }

        } else if (c == recipientsCommand) {
            showCountForm();
        } else if (c == okCommand) {
            applyCount();
        }
    }

    private void showCountForm() {
        countForm = new Form("IQ Happy Holidays MMS");

        // A maximum size of 2 lets the user type 0 to 99; values outside 1 to 20 are turned away
        // by setRecipientCount with an alert.
        countField = new TextField("Number Of Recipients 1-20:",
                String.valueOf(recipientCount),
                2, TextField.NUMERIC);
        countForm.append(countField);
        countForm.addCommand(okCommand);
        countForm.setCommandListener(this);
        display.setCurrent(countForm);

        state = 2;
    }

    /**
     * Validates the count, grows or shrinks phoneFields to match, then rebuilds the form. An
     * out-of-range value leaves the fields untouched and shows an alert that returns to the main
     * form, because state is set to 1 before the check.
     */
    private void setRecipientCount(int value) {
        form.setCommandListener(this);
        state = 1;
        if (value < 1 || value > 20) {
            showAlert("Incorrect Number Of Recipients");
            return;
        }

        if (value == recipientCount) // no action requird
        {

            display.setCurrent(form);
            return;
        }

        // Going from 3 to 5 appends two empty fields; going from 5 to 2 drops the last three, so
        // fields 1 and 2 keep what was typed.
        if (value > recipientCount) {
            for (int i = 0; i < (value - recipientCount); i++) {
                phoneField = new TextField("Phone Number",
                        null,
                        INT_MAX_INPUT_SIZE, TextField.PHONENUMBER);
                phoneFields.addElement(phoneField);
            }
        } else {
            for (int i = 0; i < (recipientCount - value); i++) {
                phoneFields.removeElementAt(phoneFields.size() - 1);
            }
        }
        recipientCount = value;

        // Cleared and refilled rather than edited in place, so after any resize the phone fields
        // are numbered from 1 and the message field comes last.
        form.deleteAll();

        for (int i = 0; i < recipientCount; i++) {
            ((TextField) phoneFields.elementAt(i)).setLabel("Phone Number " + (i + 1));

            form.append(((TextField) phoneFields.elementAt(i)));
        }

        messageField.setLabel("Text Message (" + messageField.getString().length() + ")");
        form.append(messageField);

        display.setCurrent(form);

    }

    private void applyCount() {
        // Text that does not parse, such as an empty field, gives 0 and so the range alert.
        setRecipientCount(AdRequestThread.toInt(countField.getString()));
    }

    /**
     * Drops this screen's references and hands control to the host, which builds and shows the ad
     * screen.
     */
    private void exitApp() {
        System.out.println("ExitApp");
        // Show real menu

        form = null;
        phoneFields = null;
        messageField = null;
        exitCommand = null;
        sendCommand = null;
        resetCommand = null;
        recipientsCommand = null;

        app.showMainForm();
    }

    private void resetForm() {
        for (int i = 0; i < recipientCount; i++) {
            ((TextField) phoneFields.elementAt(i)).setString("");
        }
        // Set directly because MIDP does not call itemStateChanged for changes the application
        // makes with setString.
        messageField.setLabel("Text Message (0)");
        messageField.setString("");
    }

    private void sendMessage(String recipient, String message) {
        // some data corectness checks
        if (recipient.equals("") || message.equals("")) {
            // Show a warning alert 
            showAlert("Please enter valid data: non-empty phone number(s)and message!");
            sendFailed = true;
            return;
        }

        MMSSender mms = new MMSSender(app);

        // Set MIME-type and path of the image part of the MMS
        String mimeType = "image/png";
        // Image resources are named by index, so index 3 gives the path "/3.png".
        String filename = "/" + imageIndex + ".png";

        mms.caller = this;
        mms.addImagePart(mimeType, filename);
        mms.addTextPart(message);

        // Send to the recipient phone number
        mms.startSendMMS(recipient);
    }

    /**
     * Alert.FOREVER keeps the alert up until the user dismisses it, after which the display
     * returns to the main form.
     */
    public void showAlert(String text) {
        Alert alert = new Alert("IQ Happy Holidays MMS");
        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, form);
    }

    public void showMainForm(String text) {
        showMainForm();
        Alert alert = new Alert("IQ Happy Holidays MMS");
        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);
        showMainForm();
        display.setCurrent(alert, form);
    }

    public void showMainForm() {
        form.setCommandListener(this);
        // state is reset only when the form was not already current.
        if (display.getCurrent() != form) {
            display.setCurrent(form);
            state = 1;
        }
    }

    public void itemStateChanged(Item item) {
        // Keep track of the message length
        if (item == messageField) {
            messageField.setLabel("Text Message (" + messageField.getString().length() + ")");
        }

    }
}
