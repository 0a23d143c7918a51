/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) messaging API, which MicroEmulator lacks: only the
 * members the MIDlet calls. Not part of the MIDlet.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    void addMessagePart(MessagePart part);

    void setSubject(String subject);
}
