/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) messaging API, which MicroEmulator lacks: only the
 * members the MIDlet calls. Not part of the MIDlet.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
