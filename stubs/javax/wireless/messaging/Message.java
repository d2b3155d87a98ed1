/* Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator does not have. */
package javax.wireless.messaging;

/**
 * Only getAddress is declared here. The JSR 120 Message also has setAddress and getTimestamp.
 */
public interface Message {
    String getAddress();
}
