/*
 * Sends queued text commands to a server as HTTP POST polls and passes the server's reply lines to
 * a GameCanvas listener. enqueue packs arguments into a carriage-return-terminated line and starts
 * or wakes one worker thread. run batches queued lines into one packet, or sends a keep-alive when
 * idle in mode 1, and sendRequest posts it directly or through a proxy gateway and parses the
 * reply. An SID reply moves from mode 0 to mode 1, where requests carry a rising sequence and the
 * session id, and a successful lone END returns to mode 0. pendingPacket holds the last request
 * until a 200 reply so failures resend it, while clearQueue and abortSession stop the worker by
 * clearing the thread field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import AIM.pkon.MainMidlet;

public final class PollingTransport extends NetworkTask {
    private boolean useProxy;
    /**
     * Request counter; mode-1 and keep-alive requests send it pre-incremented, so after it is
     * reset to 256 the first such request carries 257.
     */
    private int sequence;
    /**
     * Taken from an SID reply and appended as "&SID=" to every mode-1 data packet and every
     * keep-alive.
     */
    private int sessionId;
    /**
     * The last packet built, kept until a 200 reply so that run resends it after a failure instead
     * of building a new one; null means nothing is outstanding.
     */
    private byte[] pendingPacket;
    private String proxyUrl;
    private HttpConnection httpConnection;
    private StringBuffer pendingText = new StringBuffer();
    /**
     * Set when a lone END batch goes out in mode 1; the next 200 reply clears it and returns to
     * mode 0.
     */
    private boolean endSent;
    /** Whether pendingPacket carries queued data, so that its resends count as data requests. */
    private boolean pendingData;
    /**
     * Failures in a row; only a 200 reply resets it, and passing 5 triggers handleError or drops
     * the queue.
     */
    private int errorCount;
    public static String tagPrefix = "T:";

    /**
     * The sequence starts at 256, the value mode-0 requests always send. With a proxy, requests go
     * to the gateway from MainMidlet.address plus path, and the real url travels in the
     * X-Online-Host header.
     */
    public PollingTransport(String url, String path, String payload, GameCanvas listener, boolean useProxy) {
        super();
        this.sequence = 256;
        this.useProxy = useProxy;
        this.url = url;
        if (useProxy) {
            this.proxyUrl = new StringBuffer().append("http://").append(MainMidlet.address("Gateway", "10.0.0.172:80")).append('/').append(path).toString();
        }

        this.payload = payload;
        this.listener = listener;
    }

    public void close() {
        // Queued as "END \r"; only in mode 1 is it sent alone and ends the session, and a repeat
        // within 3 s is dropped as a duplicate.
        this.enqueue(new String[]{"END "});
    }

    public void closeStreams() {
        MainMidlet.log("closeHttpConnection");
        super.closeStreams();
        if (this.httpConnection != null) {
            // Close errors are ignored and the field is cleared either way, so the next
            // sendRequest opens a new connection.
            try {
                this.httpConnection.close();
            } catch (Exception e) {
                ;
            }

            this.httpConnection = null;
        }

    }

    public boolean enqueue(String[] args) {
        boolean result = false;

        for (int i = 0; i < args.length - 1; ++i) {
            this.builder.append(args[i]).append('\u001c');
        }

        String message = this.builder.append(args[args.length - 1]).append('\r').toString();
        this.builder.setLength(0);
        long now = System.currentTimeMillis();
        // identical messages are only re-queued after 3 seconds
        if (now - this.lastSent > 3000L || !message.equals(this.lastMessage)) {
            this.queue.addElement(message);
            this.lastMessage = message;
            // A worker is started on first use or after clearQueue or abortSession set the thread
            // to null; otherwise a waiting worker is woken.
            if (this.thread == null) {
                this.thread = new Thread(this);
                this.thread.start();
            } else {
                synchronized (this) {
                    this.notify();
                }
            }

            this.lastSent = now;
            result = true;
        }

        return result;
    }

    public void run() {
        // A worker that clearQueue or abortSession let go ends, even when a later enqueue has
        // started a new one.
        while (this.thread == Thread.currentThread()) {
            try {
                this.byteBuffer.reset();
                this.pendingText.setLength(0);
                synchronized (this) {
                    // Block only when there is nothing to send or resend. Mode 0 waits until
                    // enqueue or clearQueue notifies; mode 1 times out after 3.8 s and sends a
                    // keep-alive.
                    if (this.queue.isEmpty() && this.pendingPacket == null && this.thread == Thread.currentThread()) {
                        if (this.mode == 0) {
                            this.wait();
                        } else {
                            this.wait(3800L);
                        }
                    }
                }
                // A clearQueue during the wait ends the worker here, before anything is sent.
                if (this.thread != Thread.currentThread()) {
                    break;
                }

                String message;
                // A packet left from a failed request is resent unchanged and keeps the data flag
                // it was first sent with.
                if (this.pendingPacket != null) {
                    MainMidlet.log("resend.....................");
                    this.sendRequest(this.pendingData);
                } else if (!this.queue.isEmpty()) {
                    // Mode-0 packets lead with 256 and the payload text; mode-1 packets lead with
                    // the next sequence.
                    if (this.mode == 0) {
                        this.dataOut.writeShort(256);
                        this.pendingText.append(this.payload);
                    } else {
                        this.dataOut.writeShort(++this.sequence);
                    }

                    boolean done = false;

                    // A GAM line in mode 0 or an END line in mode 1 is sent only as the first line
                    // of a batch and ends it; met later, it stays queued for the next pass. The
                    // GAM case also drops the payload, so that line goes alone.
                    for (int i = 1; !this.queue.isEmpty() && !done; ++i) {
                        message = (String) this.queue.firstElement();
                        if (this.mode == 0 && message.substring(0, 3).equals("GAM")) {
                            if (i != 1) {
                                break;
                            }

                            this.pendingText.setLength(0);
                            done = true;
                        } else if (this.mode == 1 && message.substring(0, 3).equals("END")) {
                            if (i != 1) {
                                break;
                            }

                            done = true;
                            this.endSent = true;
                        }

                        this.pendingText.append(message);
                        MainMidlet.log(new StringBuffer().append("<<<").append(message).toString());
                        this.queue.removeElementAt(0);
                    }

                    if (this.mode == 1) {
                        this.pendingText.append("&SID=").append(this.sessionId);
                    }

                    this.dataOut.writeUTF(this.pendingText.toString());
                    MainMidlet.log(new StringBuffer().append("<<<<<<").append(this.pendingText.toString()).toString());
                    // The packet is stored before the request is made, so an IOException inside
                    // sendRequest leaves it for the resend branch.
                    this.pendingPacket = xorBytes(this.byteBuffer.toByteArray(), 4);
                    MainMidlet.log(new StringBuffer().append("<<<<<<").append(this.pendingPacket.toString()).toString());
                    this.sendRequest(true);
                } else {
                    // nothing queued: send a keep-alive poll
                    this.dataOut.writeShort(++this.sequence);
                    MainMidlet.log("<<<LVE");
                    // With session 42 the body is "LVE \r&SID=42"; it counts as a non-data
                    // request, so the listener sees screen state 6.
                    message = this.pendingText.append("LVE ").append('\r').append("&SID=").append(this.sessionId).toString();
                    this.dataOut.writeUTF(message);
                    this.pendingPacket = xorBytes(this.byteBuffer.toByteArray(), 4);
                    this.sendRequest(false);
                }

                // A one-second pause follows each request, even when more lines are queued.
                Thread.sleep(1000L);
            } catch (InterruptedIOException e) {
                MainMidlet.log("InterruptedIOException");
                this.abortSession();
            } catch (EOFException e) {
                MainMidlet.log("EOFException");
                this.abortSession();
            } catch (IOException e) {
                MainMidlet.log("IOException");
                e.printStackTrace();
                // pendingPacket is kept, so the next pass resends it; the session is only torn
                // down once errorCount passes 5.
                this.closeStreams();
                ++this.errorCount;
                if (this.errorCount > 5) {
                    this.handleError(e);
                }
            } catch (SecurityException e) {
                // The listener gets code 7 together with this task's id rather than the mode.
                this.abortSession();
                this.listener.handleSoftKey(7, this.id);
            } catch (Exception e) {
                MainMidlet.log("Exception");
                this.abortSession();
            }
        }

    }

    /**
     * Checks the exception's class in order, giving 0 for ConnectionNotFoundException through 4
     * for UTFDataFormatException and 5 for any other IOException. abortSession runs first, so the
     * mode passed along is 0.
     */
    public void handleError(IOException e) {
        this.abortSession();
        int type;
        if (e instanceof ConnectionNotFoundException) {
            type = 0;
        } else if (e instanceof InterruptedIOException) {
            type = 1;
        } else if (e instanceof EOFException) {
            type = 2;
        } else if (e instanceof UnsupportedEncodingException) {
            type = 3;
        } else if (e instanceof UTFDataFormatException) {
            type = 4;
        } else {
            type = 5;
        }

        this.listener.handleSoftKey(type, this.mode);
    }

    /**
     * hasNewData is kept in pendingData so that a resend of this packet shows the same screen
     * state.
     */
    private void sendRequest(boolean hasNewData) throws IOException {
        this.pendingData = hasNewData;
        if (this.useProxy) {
            MainMidlet.log(new StringBuffer().append("代理地址:\n").append(this.proxyUrl).toString());
            this.httpConnection = (HttpConnection) Connector.open(this.proxyUrl, Connector.READ_WRITE, true);
            this.httpConnection.setRequestProperty("X-Online-Host", this.url);
        } else {
            MainMidlet.log(new StringBuffer().append("直连地址:\n").append(this.url).toString());
            this.httpConnection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
        }

        this.httpConnection.setRequestMethod("POST");
        this.httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        // The body is the packet without its bytes 2 and 3, plus one trailing byte in mode 1; a
        // 15-byte packet gives Content-Length 13, or 14 in mode 1.
        int length = this.pendingPacket.length - 2;
        if (this.mode == 1) {
            ++length;
        }

        this.httpConnection.setRequestProperty("Content-Length", Integer.toString(length));
        this.output = this.httpConnection.openOutputStream();
        // skip the UTF length prefix at bytes 2..3
        this.output.write(this.pendingPacket, 0, 2);
        this.output.write(this.pendingPacket, 4, this.pendingPacket.length - 4);
        if (this.mode == 1) {
            this.output.write(1);
        }

        // State 5 or 6 shows while waiting for the response code; state 0 once it arrives.
        this.listener.setScreenState(hasNewData ? 5 : 6);
        int responseCode = this.httpConnection.getResponseCode();
        this.listener.setScreenState(0);
        this.input = this.httpConnection.openDataInputStream();
        if (responseCode == 200) {
            length = this.input.readUnsignedShort();
            // The length is put back as a two-byte big-endian prefix, which readUTF expects; a
            // 10-byte reply becomes a 12-byte array starting 0x00 0x0A.
            byte[] bytes = new byte[length + 2];
            bytes[0] = (byte) (length >>> 8);
            bytes[1] = (byte) length;
            this.input.readFully(bytes, 2, length);
            String res = new DataInputStream(new ByteArrayInputStream(xorBytes(bytes, 2))).readUTF();
            // Only a 200 reply clears the outstanding packet and the error count.
            this.pendingPacket = null;
            this.errorCount = 0;
            if (this.endSent) {
                this.mode = 0;
                this.endSent = false;
            }

            // Each carriage-return-terminated line is one command: lines under four characters are
            // skipped, the first three characters form the tag, the fourth is skipped, and text
            // after the last carriage return is dropped. E.g. "SID 42\rOK\r" handles "SID 42" and
            // skips "OK".
            while ((length = res.indexOf('\r')) >= 0) {
                String command = res.substring(0, length);
                if (command.length() < 4) {
                    res = res.substring(length + 1);
                } else {
                    String tag = command.substring(0, 3);
                    res = res.substring(length + 1);
                    MainMidlet.log(new StringBuffer().append(">>>").append(command).toString());
                    if (!this.ignoredTag.equals(tag)) {
                        String[] args = splitString(tag, command.substring(4), '\u001c');
                        // An SID reply starts a session: it stores the id, resets the sequence and
                        // puts the payload at the head of the queue so the next packet sends it in
                        // mode 1.
                        if (args[0].equals("SID")) {
                            this.sessionId = Integer.parseInt(args[1]);
                            this.sequence = 256;
                            this.mode = 1;
                            this.queue.insertElementAt(this.payload, 0);
                        } else {
                            this.listener.dispatchCommand(args);
                        }
                    }
                }
            }
        } else {
            // The packet is kept for a resend; from the sixth failure on, the queue and packet are
            // dropped, and the listener gets code 8 only for data requests.
            ++this.errorCount;
            if (this.errorCount > 5) {
                this.queue.removeAllElements();
                this.pendingPacket = null;
                if (hasNewData) {
                    this.listener.handleSoftKey(8, this.mode);
                }
            }
        }

        // Streams are closed here on the normal path; on an exception, the handlers in run close
        // them.
        this.closeStreams();
    }

    /**
     * Stops the worker from another thread: clearing thread and notifying makes a waiting worker
     * leave its loop. Resets to mode 0 and leaves the menu open.
     */
    public void clearQueue() {
        this.closeStreams();
        this.queue.removeAllElements();
        this.pendingPacket = null;
        this.thread = null;
        // wakes a worker that waits, so that it ends
        synchronized (this) {
            this.notify();
        }
        this.listener.setScreenState(0);
        this.mode = 0;
        GameCanvas.menuOpen = true;
    }

    /**
     * The same reset as clearQueue without the notify, used by the worker's error paths and
     * handleError; it leaves the menu closed.
     */
    private void abortSession() {
        this.closeStreams();
        this.queue.removeAllElements();
        this.pendingPacket = null;
        this.thread = null;
        this.listener.setScreenState(0);
        this.mode = 0;
        GameCanvas.menuOpen = false;
    }

}
