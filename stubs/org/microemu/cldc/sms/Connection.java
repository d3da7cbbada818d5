/*
 * Stand-in for MicroEmulator's SMS connection (WMA, JSR-120). The emulator opens an sms:// address
 * with the class org.microemu.cldc.sms.Connection from its class path; the one microemu-jsr-120
 * brings opens nothing (its open answers null), so no message could be sent. This one, found
 * first on the class path, is a one-phone network in this JVM: a text message sent to
 * sms://number[:port] arrives at the connection opened as sms://:port (sms://: when no port was
 * given), where receive() takes it, with the number it was sent to as its address.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** Messages sent and not yet received, oldest first. */
    private static final Vector sent = new Vector();

    private String address;
    /** The port a server connection receives on; null for a client connection. */
    private String port;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        String target = name.substring(name.indexOf("//") + 2);
        if (target.startsWith(":")) {
            connection.port = target.substring(1);
        }
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, port == null ? address : null);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() <= 6 || to.charAt(6) == ':') {
            throw new IllegalArgumentException("no number: " + to);
        }
        ((Text) message).sent = new Date();
        synchronized (sent) {
            sent.addElement(message);
            sent.notifyAll();
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (port == null) {
            throw new IOException("not a server connection");
        }
        synchronized (sent) {
            while (true) {
                for (int i = 0; i < sent.size(); i++) {
                    Text message = (Text) sent.elementAt(i);
                    String to = message.getAddress().substring(6);
                    if (port.equals(to.indexOf(':') == -1 ? "" : to.substring(to.indexOf(':') + 1))) {
                        sent.removeElementAt(i);
                        return message;
                    }
                }
                try {
                    sent.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("not supported");
    }

    public void close() throws IOException {
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;
        private Date sent;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return sent;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
