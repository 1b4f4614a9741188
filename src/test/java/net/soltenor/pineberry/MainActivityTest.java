/*
 * Launches MainActivity under Robolectric and checks that it shows the camera view, goes full
 * screen with the screen kept on, locks landscape, and starts the frame server.
 */
package net.soltenor.pineberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsTheCameraFullScreenAndServes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Phone.cameraView(activity));
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the two flags checks that both are set, whatever other window flags are
        // present.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Connecting throws an exception unless the server is already listening on port 6333.
        new Socket("127.0.0.1", 6333).close();
    }
}
