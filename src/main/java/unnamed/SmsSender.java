/*
 * A Runnable that sends one text message to the stored number through the Wireless Messaging API,
 * then reports success or failure as a message on the owner's tabs.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable {
    private final String phoneNumber;
    private final String messageText;
    private final BrowserController2 owner;

    /**
     * The first argument is not stored; results are reported to the last argument, owner.
     */
    SmsSender(BrowserController2 unusedOwner, String phoneNumber, String messageText, BrowserController2 owner) {
        this.phoneNumber = phoneNumber;
        this.messageText = messageText;
        this.owner = owner;
    }

    public final void run() {
        boolean success = true;
        // A null or empty number fails without opening a connection, and any exception while
        // opening, building or sending also counts as failure.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            MessageConnection conn = null;
            try {
                conn = (MessageConnection) Connector.open("sms://" + phoneNumber);
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setAddress("sms://" + phoneNumber);
                msg.setPayloadText(messageText);
                conn.send(msg);
            } catch (Exception e) {
                success = false;
            } finally {
                // The connection is closed whether or not sending worked, and errors while closing
                // are ignored so they cannot change the reported result.
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            success = false;
        }

        if (success) {
            owner.tabs.showMessage(ListPanel.getMessage(285), false);
        } else {
            owner.tabs.showMessage(ListPanel.getMessage(284), false);
        }

    }
}
