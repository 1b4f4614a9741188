/*
 * Exercises Buffer's static frame slot, which setup empties: a thread spinning on read is released
 * by the first write, a null write is ignored, and should_update compares a caller's count with
 * the frames written.
 */
package net.soltenor.pineberry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferTest {
    @Test
    public void writesAndReadsCopiesAndCountsFrames() throws Exception {
        Buffer.setup();
        assertNull(Buffer.read());
        assertFalse(Buffer.should_update(0));
        // a client that comes before the first frame waits for it, as Server's client threads do
        Thread client = new Thread(() -> {
            while (Buffer.read() == null);
        });
        client.start();
        Thread.sleep(500);

        byte[] frame = {1, 2, 3};
        Buffer.write(frame);
        client.join(5000);
        assertFalse("the waiting client never saw the frame", client.isAlive());
        Buffer.write(null);
        // Editing both the written and the returned array must leave the stored frame as {1, 2,
        // 3}, so write and read each copy.
        frame[0] = 9;
        byte[] read = Buffer.read();
        read[1] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, Buffer.read());
        // After one counted write, 1 is current, while 0 and 2 both call for an update.
        assertFalse(Buffer.should_update(1));
        assertTrue(Buffer.should_update(0));
        assertTrue(Buffer.should_update(2));
    }
}
