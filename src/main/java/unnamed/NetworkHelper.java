/*
 * Sends a string request to a server and blocks the caller until a binary reply comes back, using
 * one background worker thread that shares state through static fields. sendRequest clears ready
 * and places the request in pendingRequest. The worker picks it up and sends it either over a
 * persistent socket (mode 0) or with a new HTTP POST for each request (modes 1 and 2). It then
 * stores the reply bytes in response and sets ready, while the caller keeps repainting the loading
 * screen. Both transports use the same static input and output fields, so only one request can be
 * in flight at a time. The other helpers write a string to the record store and convert between
 * strings and bytes.
 */
package unnamed;

import AIM.pkon.MainMidlet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordStore;

/**
 * The run method here is empty. The real loop is the anonymous thread built in sendRequest.
 */
public class NetworkHelper implements Runnable {
    public static SocketConnection socket = null;
    public static HttpConnection httpConnection = null;
    public static DataInputStream input = null;
    public static DataOutputStream output = null;
    /**
     * The worker writes this flag and the waiting caller reads it. The static block sets it to
     * true at start.
     */
    public static volatile boolean ready;
    public static boolean stopped;
    /**
     * Holds the reply to the last request. A failure sets it to null. A zero-length reply leaves
     * the earlier value in place, and reset() clears it.
     */
    public static volatile byte[] response;
    public static volatile String pendingRequest;
    public static Thread worker;
    /**
     * 0 means a raw socket. 1 means HTTP through the gateway address with X-Online-Host. 2 means
     * direct HTTP. The static block sets 1.
     */
    public static int connectionMode;
    public static boolean idle;
    public static String requestUrl;

    /**
     * encodeRequest and reset share this buffer, so each encoded array has to be taken before the
     * next request is framed.
     */
    public static ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
    public static DataOutputStream bufferOutput = new DataOutputStream(requestBuffer);

    public static void reset() {
        response = null;
        requestBuffer.reset();
    }

    /**
     * Frames a request as a 4-byte big-endian length followed by the UTF-8 bytes. For example,
     * "ab" becomes 00 00 00 02 61 62.
     */
    public static byte[] encodeRequest(String request) throws Exception {
        byte[] requestBytes = request.getBytes("UTF-8");
        int length = requestBytes.length;
        requestBuffer.reset();
        bufferOutput.writeInt(length);
        bufferOutput.write(requestBytes, 0, length);
        bufferOutput.flush();
        return requestBuffer.toByteArray();
    }

    /**
     * Reads into the given array until it is full or the stream returns -1. It returns the same
     * array, and any exception is swallowed.
     */
    public static byte[] readFully(byte[] buffer, InputStream stream) {
        try {
            int total = 0;
            int r;
            do {
                r = stream.read(buffer, total, buffer.length - total);
                total += r;
            } while (r != -1 && total < buffer.length);
            return buffer;
        } catch (Exception e) {
        }

        return buffer;
    }

    /**
     * Clears ready, sets pendingRequest for the worker, then waits in 300 ms steps until the worker
     * sets ready. The worker thread is created once and serves all later calls until stopped.
     */
    public static byte[] sendRequest(String request, byte[] responseBuffer) {
        // ready is cleared before pendingRequest is set. Otherwise the worker could finish the
        // request and set ready to true before this line cleared it, and the wait loop below would
        // never end.
        ready = false;
        pendingRequest = request;

        // The thread is created on the first call only and loops until stopped is set. Every later
        // call just hands it a new pendingRequest.
        if (worker == null) {
            worker = new Thread() {
                @Override
                public void run() {
                    byte[] encoded;
                    while (!stopped) {
                        try {
                            // The mode is read again on each pass, so changing connectionMode
                            // switches the transport for the next request.
                            switch (connectionMode) {
                                case 0:
                                    // Wait for pending request from sendRequest()
                                    while (pendingRequest == null) {
                                        try {
                                            Thread.sleep(5L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The socket is opened once and reused across requests. The
                                    // catch below sets it to null, which makes the next request
                                    // reconnect.
                                    if (socket == null) {
                                        socket = (SocketConnection) Connector.open("socket://" + MainMidlet.address("Server-Host", "203.0.113.1") + ":8421");
                                        input = socket.openDataInputStream();
                                        output = socket.openDataOutputStream();
                                        // DELAY 0 disables the small-write delay so short requests
                                        // go out at once. The receive buffer is 20480 bytes and
                                        // the send buffer 128.
                                        socket.setSocketOption(SocketConnection.DELAY, 0);
                                        socket.setSocketOption(SocketConnection.LINGER, 5);
                                        socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                                        socket.setSocketOption(SocketConnection.RCVBUF, 20480);
                                        socket.setSocketOption(SocketConnection.SNDBUF, 128);
                                    }

                                    // Send request to remote server
                                    encoded = encodeRequest(pendingRequest);
                                    // pendingRequest is cleared before writing, so the wait loop
                                    // on the next pass blocks until sendRequest supplies a new
                                    // request.
                                    pendingRequest = null;
                                    output.write(encoded, 0, encoded.length);
                                    output.flush();

                                    // Read 4-byte length prefix
                                    int b1 = input.read();
                                    int b2 = input.read();
                                    int b3 = input.read();
                                    int b4 = input.read();

                                    // read() returns -1 at end of stream. OR-ing the four values
                                    // gives a negative result if any of them is -1, so a closed
                                    // connection becomes an EOFException and reaches the cleanup
                                    // catch.
                                    if ((b1 | b2 | b3 | b4) < 0) {
                                        throw new EOFException();
                                    }

                                    // For example, the bytes 0, 0, 1, 0 give a length of 256.
                                    int len = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);

                                    // break only leaves the switch, so ready is still set to true
                                    // below.
                                    if (len == 0) {
                                        // No response data, but ready flag should stay true
                                        break;
                                    }

                                    response = readResponse(input, len);
                                    break;

                                case 1:
                                case 2:
                                    // Wait for pending request from sendRequest()
                                    while (pendingRequest == null) {
                                        try {
                                            Thread.sleep(5L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // sendHttpRequest reads pendingRequest directly, so the field
                                    // can only be cleared after it returns.
                                    sendHttpRequest();
                                    pendingRequest = null;
                                    break;
                            }
                        } catch (Exception e) {
                            // The socket is closed and dropped so the next request reconnects; the
                            // failed request is dropped too, and the caller gets a null response.
                            try {
                                socket.close();
                                input.close();
                                output.close();
                            } catch (Exception ignore) {
                            }
                            socket = null;
                            pendingRequest = null;
                            response = null;
                            e.printStackTrace();
                        }

                        // Only set ready after pending request has been processed.
                        ready = true;
                    }
                }
            };
            worker.start();
        }

        // Signal to UI that we're waiting for response.
        GameScreen2.loading = true;
        // The dots counter is reset so the loading animation starts over for each request.
        GameScreen2.loadingDots = 0;

        // The caller polls every 300 ms and forces a synchronous repaint each time, so the loading
        // screen keeps updating while it waits.
        while (!ready) {
            GameScreen2.canvas.repaint();
            GameScreen2.canvas.serviceRepaints();
            sleep(300L);
        }

        GameScreen2.loading = false;
        return response;
    }

    /**
     * Opens a new connection for each request, posts the request and reads a reply that has a
     * 4-byte length prefix. The request itself goes out with writeUTF's 2-byte prefix, so the two
     * transports frame requests differently. writeUTF throws an IOException for text longer than
     * 65535 encoded bytes, which the catch below turns into a null response.
     */
    public static void sendHttpRequest() {
        try {
            if (connectionMode == 2) {
                httpConnection = (HttpConnection) Connector.open("http://" + MainMidlet.address("Server-Host", "203.0.113.1") + ":8422/wml2xmb/servlet/Testsevlet", Connector.READ_WRITE, true);
            } else {
                // Via proxy, target host passed in X-Online-Host.
                httpConnection = (HttpConnection) Connector.open("http://" + MainMidlet.address("Gateway", "10.0.0.172:80") + "/wml2xmb/servlet/Testsevlet", Connector.READ_WRITE, true);
                httpConnection.setRequestProperty("X-Online-Host", "203.0.113.1:8422");
            }

            httpConnection.setRequestProperty("Accept", "*/*");
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
            output = httpConnection.openDataOutputStream();
            output.writeUTF(pendingRequest); // 2-byte length prefix + UTF-8 encoded data.

            input = httpConnection.openDataInputStream();
            // readInt throws an EOFException if fewer than 4 bytes arrive. Since that is an
            // IOException, it ends in the catch below.
            int len = input.readInt();

            // No response data, but 'ready' flag should stay true.
            if (len != 0) {
                response = readResponse(input, len);
            }

        } catch (IOException e) {
            // An IOException gives a null response. Other exceptions reach the worker's catch.
            response = null;
            e.printStackTrace();
        }

        // This runs after both success and IOException, so the connection is never reused.
        closeHttpConnection();
    }

    /**
     * Reads exactly len bytes in chunks of at most 4096. For example, len 10000 takes reads of up
     * to 4096, 4096 and 1808 bytes, and shorter reads just loop. A len of 0 returns an empty
     * array, and a negative len throws.
     */
    private static byte[] readResponse(InputStream stream, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid response length: " + len);
        }
        // The chunk is capped so that a large announced length does not allocate its whole size in
        // one step.
        int chunkSize = Math.min(len, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int r = stream.read(chunk, 0, Math.min(chunkSize, remaining));
            if (r < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, r);
            remaining -= r;
        }
        return out.toByteArray();
    }

    /**
     * Sets the shared stream fields to null as well, since the socket path uses the same input and
     * output fields.
     */
    public static void closeHttpConnection() {
        if (httpConnection != null) {
            try {
                // The streams hold the connection open until they are closed too.
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                httpConnection.close();
            } catch (IOException ignore) {
            }
            httpConnection = null;
            output = null;
            input = null;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignore) {
        }
    }

    /**
     * Encodes with the platform default, because no encoding is passed.
     */
    public static boolean saveString(String storeName, String data) {
        return saveRecord(storeName, getStringBytes(data, null));
    }

    /**
     * Replaces the whole store: it deletes the store first, ignoring the error if none exists,
     * then creates it again with this data as its single record. It returns false on any failure,
     * and in that case the old store may already be gone.
     */
    public static boolean saveRecord(String storeName, byte[] data) {
        System.gc();

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ignore) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Uses the platform default when encoding is null or the named encoding fails.
     */
    public static byte[] getStringBytes(String data, String encoding) {
        if (encoding != null) {
            try {
                return data.getBytes(encoding);
            } catch (Exception ignore) {
            }
        }

        return data.getBytes();
    }

    /**
     * Copies the slice before decoding. If offset plus length runs past the end of data,
     * System.arraycopy throws.
     */
    public static String decodeString(byte[] data, int offset, int length, String encoding) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        if (encoding != null) {
            try {
                return new String(copy, 0, length, encoding);
            } catch (Exception ignore) {
            }
        }

        return new String(copy, 0, length);
    }

    public void run() {
    }

    static {
        // These are the starting values: ready is true so nothing waits before the first request,
        // and mode 1 (HTTP through the gateway) is the default.
        stopped = false;
        ready = true;
        connectionMode = 1;
        idle = true;
        requestUrl = null;

    }
}
