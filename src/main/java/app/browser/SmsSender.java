package app.browser;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String address;
    private String message;
    private AppController owner;
    private boolean confirm;

    public SmsSender(AppController owner, String phoneNumber, String message, boolean confirm) {
        this.address = null;
        this.message = null;
        this.owner = null;
        this.confirm = false;
        this.owner = owner;
        this.confirm = confirm;
        // Keep only digits and a leading '+'.
        StringBuffer phoneNumberBuffer = new StringBuffer();
        if (phoneNumber != null) {
            for (int i = 0; i < phoneNumber.length(); i++) {
                if (Character.isDigit(phoneNumber.charAt(i)) || (phoneNumber.charAt(i) == '+' && i == 0)) {
                    phoneNumberBuffer.append(phoneNumber.charAt(i));
                }
            }
        }
        phoneNumber = phoneNumberBuffer.toString();
        this.address = new StringBuffer("sms://").append(phoneNumber).toString();
        this.message = message;
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(this.address);
            TextMessage textMessage = (TextMessage) connection.newMessage("text");
            textMessage.setPayloadText(this.message);
            connection.send(textMessage);
            this.owner.showAlert("SMS", Globals.getText(this.confirm ? 76 : 115), "SMS", 2500);
        } catch (Throwable th) {
            this.owner.showAlert("SMS", Globals.getText(77), "SMS", 2500);
        } finally {
            // Runs even when open failed and connection is still null.
            Globals.closeQuietly(connection);
        }
    }
}
