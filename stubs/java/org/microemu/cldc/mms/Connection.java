/*
 * Stand-in for the phone's MMS transport, which MicroEmulator lacks: MicroEmulator's
 * Connector.open("mms://...") loads this class. send delivers each message in the open, as one
 * printed line with its address, subject and parts, and keeps that line in sent. Not part of the
 * MIDlet.
 */
package org.microemu.cldc.mms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public static final Vector sent = new Vector(); // One line per MMS sent

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        // Text and binary are refused here, though WMA's newMessage creates them too.
        if (!"multipart".equals(type))
            throw new IllegalArgumentException("Unsupported message type " + type);
        return new Multipart();
    }

    public void send(Message message) throws IOException {
        Multipart mms = (Multipart) message;
        StringBuffer line = new StringBuffer("MMS to ").append(mms.address)
                .append(" subject \"").append(mms.subject).append('"');
        for (int i = 0; i < mms.parts.size(); i++) {
            MessagePart part = (MessagePart) mms.parts.elementAt(i);
            line.append(" | ").append(part.getContentID()).append(' ').append(part.getMIMEType())
                    .append(' ').append(part.getEncoding()).append(' ').append(part.getLength()).append(" bytes");
            if (part.getMIMEType().startsWith("text/"))
                line.append(" \"").append(new String(part.getContent(), part.getEncoding())).append('"');
        }
        System.out.println(line);
        sent.addElement(line.toString());
    }

    /**
     * Empty: send still works after close here, whereas WMA throws IOException on a closed
     * connection.
     */
    public void close() {
    }

    private static class Multipart implements MultipartMessage {
        String address;
        String subject;
        Vector parts = new Vector();

        public void setAddress(String address) {
            this.address = address;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
