package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Abstract base class for network communication tasks.
 * Provides common functionality for socket and HTTP connection implementations.
 */
public abstract class NetworkTask implements Runnable {
    /** Tag of the reply lines that the polling transport drops instead of dispatching. */
    public static String ignoredTag;
    
    
    public int mode;
    public int id;
    
    /**
     * Timestamp of the last sent message, used for duplicate detection.
     */
    public long lastSent = System.currentTimeMillis();
    
    /**
     * The last message sent, used to avoid sending duplicates.
     */
    public String lastMessage = "";
    
    /**
     * Connection URL for the remote server.
     */
    public String url;
    
    /**
     * Initial payload or first message to send after connection.
     */
    public String payload;
    
    /**
     * Queue of messages waiting to be sent over the network.
     */
    public Vector queue = new Vector();
    
    /**
     * String builder for constructing delimited messages.
     */
    public StringBuffer builder = new StringBuffer();
    
    /**
     * Reference to the game canvas for receiving command callbacks.
     */
    public GameCanvas listener;
    
    /**
     * Data input stream for reading from the connection.
     */
    public DataInputStream input;
    
    /**
     * Output stream for writing to the connection.
     */
    public OutputStream output;
    
    /**
     * Byte array output stream for building binary data.
     */
    public ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    
    /**
     * Data output wrapper for the byte stream.
     */
    public DataOutputStream dataOut = new DataOutputStream(byteBuffer);
    
    /**
     * Background thread for network operations.
     */
    public volatile Thread thread;

    /**
     * Ends the connection once the queued messages are sent.
     */
    public abstract void close();

    /**
     * Clears all pending messages from the queue.
     */
    public abstract void clearQueue();

    /**
     * Enqueues multiple message components as a single network message.
     * 
     * @param parts Array of message parts to be combined
     * @return true if the message was successfully enqueued
     */
    public abstract boolean enqueue(String parts[]);

    /**
     * Closes all input and output streams.
     */
    public void closeStreams() {
        // Each stream is closed and nulled separately, ignoring close failures, so a second call
        // does nothing.
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) { }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) { }
            output = null;
        }
    }

    /**
     * XORs the bytes from startIndex on with a single key byte,
     * taken from data[1], or from data[0] if data[1] is zero.
     * 
     * @param data Byte array to process
     * @param startIndex Starting position in the array
     * @return The processed byte array
     */
    public byte[] xorBytes(byte[] data, int startIndex) {
        // The key bytes lie before startIndex and stay unchanged, so the same call both encodes
        // and decodes. Data must hold at least 2 bytes.
        byte key = data[1] == 0 ? data[0] : data[1];
        for (int i = startIndex; i < data.length; i++) {
            data[i] ^= key;
        }
        return data;
    }
    
    /**
     * Splits a string by a delimiter character and optionally prepends a string.
     * 
     * @param prefix String to prepend to the result array (can be empty)
     * @param data String to split
     * @param delimiter Character to split by
     * @return Array of string parts
     */
    public static String[] splitString(String prefix, String data, char delimiter) {
        // The appended delimiter makes the count equal to delimiters plus one and captures the
        // last field. For example, "a", 0x1C, 0x1C, "b" gives {"a","","b"}, and empty data gives
        // {""}.
        String str = data + delimiter;
        int count = 0;
        int pos = str.indexOf(delimiter);

        while (pos >= 0) {
            count++;
            pos = str.indexOf(delimiter, pos + 1);
        }

        String result[];
        int idx;
        // An empty prefix is left out of the result, not stored as an empty first element.
        if (prefix.length() == 0) {
            result = new String[count];
            idx = 0;
        } else {
            result = new String[count + 1];
            result[0] = prefix;
            idx = 1;
        }

        pos = 0;
        int nextPos = str.indexOf(delimiter);

        while (nextPos >= 0) {
            result[idx++] = str.substring(pos, nextPos);
            pos = nextPos + 1;
            nextPos = str.indexOf(delimiter, pos);
        }

        return result;
    }
}
