/*
 * Builds and shows a form that collects a phone number and a text, then sends that text as an SMS
 * through the Wireless Messaging API. The constructor puts the form on screen at once. The OK
 * command starts a background send. Any other command tears the form down and returns to the
 * GameCanvas that opened it, and the null form it leaves behind is what stops a later send failure
 * from showing its alert.
 */
package unnamed;

import AIM.pkon.MainMidlet;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class FriendInviteForm implements CommandListener {

    private Form form;
    /**
     * These public static texts are read only when a form is built, so reassigning them affects
     * only forms constructed afterwards.
     */
    public static String friendRecommendTitle = "\u597D\u53CB\u63A8\u8350";
    public static String phonePrompt = "\u8F93\u5165\u5BF9\u65B9\u624B\u673A\u53F7\uFF1A";
    public static String invitePrompt = "\u8F93\u5165\u9080\u8BF7\u5185\u5BB9\uFF1A";
    private TextField phoneField;
    private TextField messageField;
    private Command okCommand;
    private Command cancelCommand;
    private GameCanvas parentScreen;
    public boolean sending = false;

    public FriendInviteForm(GameCanvas canvas) {
        parentScreen = canvas;
        form = new Form(friendRecommendTitle);
        // The phone field takes 14 characters with the PHONENUMBER constraint and is prefilled
        // with "13". The message field allows 50 characters of any kind.
        phoneField = new TextField(phonePrompt, "13", 14, TextField.PHONENUMBER);
        // The default message is a separate literal with the same escapes as friendRecommendTitle,
        // so reassigning the title leaves this default unchanged.
        messageField = new TextField(invitePrompt, "\u597D\u53CB\u63A8\u8350", 50, TextField.ANY);
        form.append(phoneField);
        form.append(messageField);
        form.append("\u597D\u53CB\u63A8\u8350\uFF1A\u4E5F\u5C31\u662F\u628A\u6E38\u620F\u63A8\u8350\u7ED9\u5176\u4ED6\u7684\u670B\u53CB\u3002\u586B\u5199\u5BF9\u65B9\u624B\u673A\u53F7\u7801\uFF0C\u53D1\u9001\u9080\u8BF7:)");
        // Any command other than okCommand takes the cancel path.
        okCommand = new Command("\u786E \u5B9A", Command.OK, 1);
        cancelCommand = new Command("\u53D6 \u6D88", Command.BACK, 1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            sendInvite();
        } else {
            // The form is emptied and its reference dropped before switching screens; the send
            // thread checks that reference before showing its error alert.
            form.deleteAll();
            form = null;
            parentScreen.switchScreen(0);
            MainMidlet.display.setCurrent(parentScreen);
        }
    }

    /** Sends the invitation as an SMS on a background thread. */
    private void sendInvite() {
        try {
            // Opening a connection and sending can block, so they run on a new thread rather than
            // the thread that delivered the command; each OK press starts another thread and
            // another send.
            Thread thread = new Thread() {

                public void run() {
                    String address = "sms://" + phoneField.getString();
                    MessageConnection connection = null;
                    try {
                        connection = (MessageConnection) Connector.open(address);
                        TextMessage message = (TextMessage) connection.newMessage("text");
                        message.setPayloadText(messageField.getString());
                        connection.send(message);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        // A failed send is shown over the form, which stays for another try.
                        if (form != null) {
                            // The alert uses the default timeout and then returns to this same
                            // form.
                            MainMidlet.display.setCurrent(new Alert(friendRecommendTitle, "\u53D1\u9001\u5931\u8D25", null, AlertType.ERROR), form);
                        }
                    } finally {
                        // Closing runs whether or not the send worked, and its own exceptions are
                        // dropped.
                        try {
                            if (connection != null) {
                                connection.close();
                            }
                        } catch (Throwable throwable) {
                        }
                    }
                }

            };
            thread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
