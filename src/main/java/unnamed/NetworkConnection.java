package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import AIM.pkon.MainMidlet;

/**
 * Manages network socket communication for the game.
 * Handles bidirectional message passing between the game client and server.
 * Supports a synchronous (mode 0) and an asynchronous (any other mode) operation mode.
 */
public final class NetworkConnection extends NetworkTask {
    private StreamConnection socket;
    
    /**
     * Registry of active connections keyed by their ID.
     */
    private static Hashtable connections = new Hashtable();
    
    public static String typePrefix = "T:";
    
    /**
     * Constructs a new network connection with specified parameters.
     * 
     * @param mode Operation mode (0: synchronous, otherwise asynchronous)
     * @param id Unique identifier for this connection
     * @param url Server URL to connect to
     * @param payload Initial message payload to send on connection
     * @param listener Game canvas for receiving command callbacks
     */
    public NetworkConnection(int mode, int id, String url, String payload, GameCanvas listener) {
        this.mode = mode;
        this.id = id;
        this.url = url;
        this.payload = payload;
        this.listener = listener;
        // The registry is keyed by id, so a later connection with the same id replaces the earlier
        // one.
        connections.put(new Integer(id), this);
    }
    
    /**
     * Clears the thread reference and wakes up the waiting sender thread.
     */
    public void close() {
        // Clears the thread before notifying so the async sender loop can end once the queue is
        // drained.
        thread = null;
        synchronized (this) {
            notify();
        }
    }
    
    /**
     * Enqueues multiple message parts as a single delimited message.
     * Parts are separated by 0x1C and the message is terminated with 0x0D.
     * 
     * @param parts Array of message parts to send
     * @return true if the message was enqueued, false if it was a duplicate
     */
    public boolean enqueue(String[] parts) {
        boolean success = false;
        // Parts must hold at least one element. For example, {"a","b"} becomes "a", 0x1C, "b",
        // then '\r'.
        for (int i = 0; i < parts.length - 1; i++) {
            builder.append(parts[i]).append('\u001c');
        }
        String finalMessage = builder.append(parts[parts.length - 1]).append('\r').toString();
        long now = System.currentTimeMillis();
        // An identical message is dropped if the previous enqueue call was under 1000 ms ago.
        // lastSent is updated even when the message is dropped, so repeating it faster than once a
        // second keeps it suppressed.
        if (!finalMessage.equals(lastMessage) || now - lastSent > 1000) {
            listener.setScreenState(5);
            queue.addElement(finalMessage);
            lastMessage = finalMessage;
            success = true;
            // The network thread is started lazily by the first enqueued message; its run method
            // opens the socket.
            if (thread == null) {
                (thread = new Thread(this)).start();
            }
            // In mode 1 the sender thread waits on this monitor, so it is woken here.
            if (mode == 1) {
                synchronized (this) {
                    notify();
                }
            }
        }
        // The builder is cleared on both paths so the next call starts empty.
        builder.setLength(0);
        lastSent = now;
        return success;
    }
    
    /**
     * Closes all streams and the socket connection.
     */
    public void closeStreams() {
        MainMidlet.log("closeSocketConn");
        super.closeStreams();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {}
            socket = null;
        }
        // With thread null, the sender loop ends once the queue is empty, and later IOExceptions
        // in run are not reported.
        thread = null;
    }
    
    /**
     * Main thread execution method for network communication.
     * Opens socket connection, sends initial payload, and handles message loops.
     */
    public void run() {
        try {
            MainMidlet.log("URL:" + url);
            socket = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
            input = socket.openDataInputStream();
            output = socket.openOutputStream();
            // writeUTF emits a 2-byte length and then the bytes. XORing from index 2 leaves the
            // length readable and uses it as the key. For example, a 5-byte payload gives key 5,
            // and a 256-byte payload gives key 1.
            byteBuffer.reset();
            dataOut.writeUTF(payload);
            output.write(xorBytes(byteBuffer.toByteArray(), 2));
            output.flush();
            MainMidlet.log("<<<" + payload);
            // Mode 0 is strictly request/response: one send and then one read for each queued
            // message, followed by a close. With an empty queue it closes right after the payload.
            if (mode == 0) {
                while (!queue.isEmpty()) {
                    sendNext();
                    readMessage();
                }
                closeStreams();
            } else {
                // Creates separate sender thread for asynchronous (non-zero) modes
                new Thread() {
                    private final NetworkConnection owner;
                    
                    {
                        owner = NetworkConnection.this;
                    }
                    
                    public void run() {
                        // Keeps running until the thread is cleared and every queued message has
                        // been sent.
                        while (owner.thread != null || !owner.queue.isEmpty()) {
                            synchronized (owner) {
                                // The queue is checked while holding the monitor that enqueue and
                                // close notify on, so a notify cannot slip in between the check and
                                // the wait.
                                if (owner.queue.isEmpty()) {
                                    try {
                                        owner.wait();
                                    } catch (InterruptedException e) {}
                                }
                            }
                            try {
                                while (!owner.queue.isEmpty()) {
                                    NetworkConnection.sendPending(owner);
                                }
                            } catch (IOException e) {
                                owner.handleError(e);
                            }
                        }
                        owner.closeStreams();
                    }
                }.start();
                // Reads until closeStreams clears the socket. A read on the closed stream throws,
                // which ends the loop through the catch.
                while (socket != null) {
                    readMessage();
                }
            }
        } catch (IOException e) {
            // Errors after a deliberate close, when the thread is null, are not reported to the
            // listener.
            if (thread != null) {
                handleError(e);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // A refused network permission is reported as code 7.
            listener.handleSoftKey(7, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the next message in the queue.
     * 
     * @throws IOException if sending fails
     */
    private void sendNext() throws IOException {
        String message = (String) queue.firstElement();
        byteBuffer.reset();
        dataOut.writeUTF(message);
        output.write(xorBytes(byteBuffer.toByteArray(), 2));
        output.flush();
        // The message is removed only after the write and flush succeed, so a failed send leaves
        // it at the head of the queue.
        queue.removeElementAt(0);
        if (queue.isEmpty()) {
            // Matches setScreenState(5) in enqueue: state 0 is restored once nothing is left to send.
            listener.setScreenState(0);
        }
        MainMidlet.log("<<<" + message);
    }
    
    /**
     * Handles IO errors by categorizing and reporting them to the listener.
     * 
     * @param e The IOException to handle
     */
    public void handleError(IOException e) {
        e.printStackTrace();
        listener.setScreenState(0);
        closeStreams();
        // Exception types map to listener codes: not found 0, interrupted 1, end of stream 2 (or 9
        // when id is 1), unsupported encoding 3, bad UTF 4, anything else 6.
        if (e instanceof ConnectionNotFoundException) {
            listener.handleSoftKey(0, id);
        } else if (e instanceof InterruptedIOException) {
            listener.handleSoftKey(1, id);
        } else if (e instanceof EOFException) {
            if (id == 1) {
                listener.handleSoftKey(9, id);
            } else {
                listener.handleSoftKey(2, id);
            }
        } else if (e instanceof UnsupportedEncodingException) {
            listener.handleSoftKey(3, id);
        } else if (e instanceof UTFDataFormatException) {
            listener.handleSoftKey(4, id);
        } else {
            listener.handleSoftKey(6, id);
        }
    }
    
    /**
     * Reads and processes a single message from the input stream.
     * Parses the message and forwards commands to the listener.
     * 
     * @throws IOException if reading fails
     */
    private void readMessage() throws IOException {
        int length = input.readUnsignedShort();
        byte[] bytes = new byte[length + 2];
        // Rebuilds the 2-byte length prefix so readUTF can parse the frame and xorBytes derives
        // the same key the sender used. The length ranges from 0 to 65535.
        bytes[0] = (byte) (length >>> 8);
        bytes[1] = (byte) length;
        input.readFully(bytes, 2, length);
        String messages = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(xorBytes(bytes, 2))));
        int index;
        // Messages end at '\r'; any trailing text without one is discarded. Lines shorter than 4
        // characters are skipped.
        while ((index = messages.indexOf(13)) >= 0) {
            String line = messages.substring(0, index);
            if (line.length() < 4) {
                messages = messages.substring(index + 1);
            } else {
                // The first three characters form the command, the character at index 3 is
                // skipped, and the rest is split on 0x1C. For example, "abc x", 0x1C, "y" yields
                // {"abc","x","y"}.
                String command = line.substring(0, 3);
                messages = messages.substring(index + 1);
                MainMidlet.log(">>>" + line);
                listener.dispatchCommand(splitString(command, line.substring(4), '\u001c'));
            }
        }
    }
    
    /**
     * Clears the message queue and closes connections.
     */
    public void clearQueue() {
        closeStreams();
        queue.removeAllElements();
    }
    
    /**
     * Sends the next pending message (helper for async mode).
     * 
     * @param conn The connection to send from
     * @throws IOException if sending fails
     */
    public static void sendPending(NetworkConnection conn) throws IOException {
        // Static entry point that lets the anonymous sender thread call the private sendNext.
        conn.sendNext();
    }
}
