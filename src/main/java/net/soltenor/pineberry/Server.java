/*
 * Streams the latest camera frame to any number of TCP clients on port 6333. setup starts one
 * ServerThread, which accepts connections in a loop and hands each socket to its own ClientThread.
 * Each ClientThread repeatedly reads Buffer and writes a length-prefixed frame until a write
 * fails. stopServer closes the listening socket, which ends the accept loop but leaves already
 * connected clients running.
 */
package net.soltenor.pineberry;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class Server {
    private static final String TAG = "Pineberry_PS";
    private static ServerThread st = null;
    public static void setup() {
        // Because st is static, only the first call creates a listener; later calls return at
        // once.
        if(st != null)
            return;

        st = new ServerThread();
        st.start();
    }

    public static void stopServer() {
        Log.d(TAG, "Stopping server");
        // Needs setup to have run first, since st is null before then.
        st.stopServer();
    }

    static class ClientThread extends Thread {
        private static final String TAG = "Pineberry_PS_CT";
        Socket c = null;

        public ClientThread(Socket s) {
            c = s;
        }

        @Override
        public void run() {
            Log.d(TAG, String.format("Sending data to %s", c.getInetAddress().toString()));
            byte[] serialized = null;
            // Each pass sends whatever frame is current, so a client gets the same frame again if
            // no new one has arrived; the pace is set only by how fast writes complete.
            while(true) {
                /* wait briefly if no frame has been written yet */
                if(Buffer.should_update(0) == false)
                    try {
                        Thread.sleep(16);
                    } catch(InterruptedException e) {
                        Log.d(TAG, "Sleep interrupted!");
                    }

                // read returns null only before the first write or when interrupted, so this spins
                // until a frame exists.
                serialized = Buffer.read();
                while(serialized == null)
                    serialized = Buffer.read();

                /* got the frame, serialize it to a TCP packet and send it over the network. */
                Log.d(TAG, String.format("Writing data len=0x%x", serialized.length));
                try {
                    // Four extra bytes hold the length; ByteBuffer is big-endian by default, so a
                    // 0x1A2B-byte frame goes out as 00 00 1A 2B followed by 6,699 payload bytes.
                    ByteBuffer wrapper = ByteBuffer.allocate(serialized.length + 4);
                    wrapper.putInt(serialized.length); /* prefix packet with frame length in network byte-order */
                    wrapper.put(serialized);
                    c.getOutputStream().write(wrapper.array());
                    c.getOutputStream().flush();
                } catch (IOException e) {
                    // A failed write means the client is gone; closing its socket and breaking
                    // ends this thread.
                    try {
                        c.close();
                        e.printStackTrace();
                    } catch (IOException f) {
                        f.printStackTrace();
                    }
                    break;
                } catch(BufferOverflowException boe) {
                    Log.d(TAG, boe.toString());
                    try {
                        c.close();
                        boe.printStackTrace();
                    } catch (IOException f) {
                        f.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /* a Threaded TCP server socket */
    static class ServerThread extends Thread {
        private static final String TAG = "Pineberry_PS_ST";
        private ServerSocket s;
        public ServerThread() {
            try {
                // If binding fails, s stays null and run exits at once.
                s = new ServerSocket(6333);
                s.setReuseAddress(true);
                Log.d(TAG, "Socket opened");
            } catch(IOException ioe) {
                Log.d(TAG, "Failure opening socket");
            }
        }
        /**
         * Ends once stopServer closes s: accept then throws, and the continue brings the loop back
         * to the isClosed check, which stops it.
         */
        @Override
        public void run() {
            /* loop until the socket is closed by another thread */
            while(s != null && !s.isClosed()) {
                Socket cs = null;
                try {
                    cs = s.accept();
                } catch(IOException ioe) {
                    Log.d(TAG, "Failure accepting incoming connection");
                    continue;
                }

                /* new client has connected. make a new worker thread and let them handle it */
                ClientThread ct = new ClientThread(cs);
                // Every client gets its own thread, so a slow client holds up neither accept nor
                // the other clients.
                ct.start();
            }
        }

        public void stopServer() {
            Log.d(TAG, "Closing socket");
            try {
                if(s != null)
                    s.close();
            } catch(IOException ioe) {
                Log.d(TAG, "Failure while closing socket");
            }
        }
    }
}
