/*
 * Checks that recreating MainActivity leaves a server answering on port 6333, that a second
 * ServerThread started while the port is held does not disturb it, and that Server.stopServer
 * eventually makes the port refuse connections.
 */
package net.soltenor.pineberry;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Test
    public void aRelaunchKeepsTheOneServerAndAStoppedOneRefusesConnections() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        new Socket("127.0.0.1", 6333).close();
        // a server whose port is taken ends quietly
        Server.ServerThread busy = new Server.ServerThread();
        // run is called directly on this thread, so the test relies on it returning rather than
        // blocking before stopServer is reached.
        busy.run();
        busy.stopServer();
        Server.stopServer();
        // the listening socket closes once the thread blocked in accept() wakes
        for (int tries = 0; tries < 50; tries++) {
            try {
                new Socket("127.0.0.1", 6333).close();
            } catch (ConnectException refused) {
                return;
            }
            // Up to 50 tries, 20 ms apart, give the server about a second to close.
            Thread.sleep(20);
        }
        fail("the stopped server still accepts connections");
    }
}
