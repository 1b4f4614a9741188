/*
 * Holds the most recent encoded frame in a single process-wide slot: write replaces it, read hands
 * out copies, and a serial counter lets callers tell whether any write has happened since a serial
 * they saw. A one-permit semaphore makes all three take turns, so setup must run before any of
 * them or the null lock throws.
 */
package net.soltenor.pineberry;

import java.util.concurrent.Semaphore;

public class Buffer {
    private static final String TAG = "Pineberry_BUF";
    /**
     * Replaced with a new array on every write and never changed in place; it stays null until the
     * first non-null write.
     */
    private static volatile byte[] buffer = null;
    private static Semaphore lock = null;
    /**
     * Starts at 0 and goes up by one on each completed write, so should_update(0) is false only
     * before the first frame.
     */
    private static int serial = 0;
    public static void setup()
    {
        lock = new Semaphore(1);
    }
    public static void write(byte[] new_packet)
    {
        if(new_packet == null)
            return;

        try {
            lock.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
            return;
        }

        buffer = new byte[new_packet.length];
        // Copying means later changes to the caller's array never reach readers.
        System.arraycopy(new_packet,0,buffer,0,new_packet.length);
        ++Buffer.serial;
        lock.release();
    }
    public static byte[] read()
    {
        if(buffer == null)
            return null;
        
        byte[] dest = null;
        
        try {
            lock.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        dest = new byte[buffer.length];
        System.arraycopy(buffer,0,dest,0,buffer.length);
        lock.release();

        return dest;
    }
    public static boolean should_update(int last_serial) {
        boolean rc = true;

        try {
            lock.acquire();

            if(last_serial == serial)
                rc = false;

            lock.release();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        return rc;
    }
}
