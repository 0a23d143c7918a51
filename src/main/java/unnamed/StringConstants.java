/*
 * Text and numbers shared by the classes that implement this interface, which then use the names
 * without a prefix. ImagePickerCanvas and MMSSender both do so.
 */
package unnamed;

public interface StringConstants {
	
	/**
	 * ImagePickerCanvas uses LABEL_EXIT, LABEL_OK and LABEL_ABOUT as its command labels.
	 */
	static final String LABEL_EXIT="Exit";
	static final String LABEL_ABOUT="About";
	static final String LABEL_SPONSOR1="Press any Key";
	static final String LABEL_SPONSOR2="for more details";
	static final String STR_PHONE_NO="Phone Number";
	static final String STR_MESSAGE="Text Message";
	static final String STR_SEND = "Send";
	static final String LABEL_RESET="Reset";
	
	static final String LABEL_NEXT="Next Image";
	static final String LABEL_PREV="Previous Image";
	static final String LABEL_OK = "OK";
	static final String STR_SELECT_IMAGE = "Select Image";
	static final String STR_RECIPIENTS_NUMBER = "Number Of Recipients";
	static final String STR_INCORRECT_NUMBER_OF_RECIPIENTS = "Incorrect Number Of Recipients";
	
	/**
	 * Ends with "Receiver: " because sendMMS appends the recipient to it.
	 */
	static final String STR_SMS_SENT = "Message sent to the Phone's MMS manager. \nReceiver: ";
	static final String STR_INVALID_PHONE = "Please enter valid data: "
		+ "non-empty phone number(s)" + "and message!";
	static final String STR_PERMISION_DENIED = "Message not sent. Please allow the application to send messages!";
	static final String STR_DEFAULT_MESSAGE = "Happy Holidays!";
	static final String STR_WEB_SITE = "www.acme-greetings.example";
	/**
	 * MMSSender sets this as the subject of every message it sends.
	 */
	static final String STR_APP_NAME = "Acme Happy Holidays MMS";
	static final int INT_MAX_INPUT_SIZE = 1000;
	
	static final String PRODUCT_VERSION = "1.0";
	static final String PRODUCT_LANG = "English";
	static final String PRODUCT_MANUFACTURER = "Acme Apps";
}
