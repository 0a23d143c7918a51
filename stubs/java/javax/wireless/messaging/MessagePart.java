/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) messaging API, which MicroEmulator lacks: only the
 * members the MIDlet and the mms stand-in call. Not part of the MIDlet.
 */
package javax.wireless.messaging;

public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String encoding;

    /**
     * contentLocation is ignored here, whereas WMA keeps it for getContentLocation.
     */
    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String enc) {
        content = new byte[length];
        System.arraycopy(contents, offset, content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.encoding = enc;
    }

    public byte[] getContent() {
        return content;
    }

    public int getLength() {
        return content.length;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getEncoding() {
        return encoding;
    }
}
