/*
 * Stand-in for the phone's SMS: the sms:// connection that Connector.open returns under
 * MicroEmulator, which looks up org.microemu.cldc.<scheme>.Connection. The phone here has no
 * network to send through, so every send is refused with an IOException (the paid play-time
 * purchase answers unpaid). Only a test's own call to allowSends lets sends through; they are then
 * kept in the outbox, "address text" each.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean sendsAllowed = false;
    public static final Vector outbox = new Vector();

    private String address;

    public static void allowSends(boolean allowed) {
        sendsAllowed = allowed;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        // type is ignored and the result is always a TextMessage, unlike JSR 120, which gives a
        // BinaryMessage for "binary".
        final String to = address;
        return new TextMessage() {
            private String text;

            public void setPayloadText(String t) {
                text = t;
            }

            public String getPayloadText() {
                return text;
            }

            public String getAddress() {
                return to;
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!sendsAllowed) {
            throw new IOException("SMS refused: no network");
        }
        outbox.addElement(msg.getAddress() + " " + ((TextMessage) msg).getPayloadText());
    }

    /**
     * close does nothing here. A closed JSR 120 connection throws IOException on later sends.
     */
    public void close() {
    }
}
