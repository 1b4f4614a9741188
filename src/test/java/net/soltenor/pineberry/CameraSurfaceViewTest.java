/*
 * Drives a CameraSurfaceView inside MainActivity under Robolectric and checks what reaches TCP
 * clients on port 6333. Phone stands in for the window system and the camera. Each test gets a
 * fresh activity whose surface is created but not yet sized, and sizes it itself. Frames arrive as
 * length-prefixed JPEGs and are decoded with ImageIO, so colours are compared within a tolerance
 * rather than exactly.
 */
package net.soltenor.pineberry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {
    private CameraSurfaceView view;

    @Before
    public void launch() {
        view = Phone.cameraView(Robolectric.buildActivity(MainActivity.class).setup().get());
        Phone.createSurface(view);
    }

    private static BufferedImage readFrame(Socket client) throws IOException {
        // A frame that never comes fails the test after five seconds instead of hanging it.
        client.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The wire format is a 4-byte big-endian length, as readInt reads it, followed by that
        // many JPEG bytes.
        byte[] jpeg = new byte[in.readInt()];
        in.readFully(jpeg);
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    private static void assertColour(Color expected, int rgb) {
        Color actual = new Color(rgb);
        // Each channel may be off by up to 23, which absorbs rounding in the RGB to NV21 to RGB
        // round trip and the JPEG loss.
        assertTrue(actual.toString(), Math.abs(expected.getRed() - actual.getRed()) < 24
                && Math.abs(expected.getGreen() - actual.getGreen()) < 24
                && Math.abs(expected.getBlue() - actual.getBlue()) < 24);
    }

    @Test
    public void streamsTheLargestPreviewAsLengthPrefixedJpegAndReleasesTheCamera() throws Exception {
        Phone.sizeSurface(view);
        Camera camera = view.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The chosen preview size must be the largest supported one by pixel area.
        for (Camera.Size supported : camera.getParameters().getSupportedPreviewSizes())
            assertTrue(supported.width * supported.height <= size.width * size.height);
        BufferedImage picture = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, Color.RED.getRGB());
        picture.setRGB(1, 0, Color.BLUE.getRGB());
        // The 2x1 picture is stretched to the preview size, so the left half is red and the right
        // half blue; sampling at a quarter and three quarters of the width stays clear of the
        // blurred middle.
        Phone.deliver(view, Phone.nv21(picture, size));

        try (Socket client = new Socket("127.0.0.1", 6333)) {
            BufferedImage frame = readFrame(client);
            assertEquals(size.width, frame.getWidth());
            assertEquals(size.height, frame.getHeight());
            assertColour(Color.RED, frame.getRGB(size.width / 4, size.height / 2));
            assertColour(Color.BLUE, frame.getRGB(size.width * 3 / 4, size.height / 2));
        }

        // Destroying the surface must release the camera and stop frames: a marker written to
        // Buffer afterwards must survive 100 ms of main-looper time, so no later delivery
        // overwrote it.
        Phone.destroySurface(view);
        assertTrue(shadowOf(camera).isReleased());
        byte[] last = {1};
        Buffer.write(last);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertArrayEquals("frames still come after the surface is gone", last, Buffer.read());
    }

    @Test
    public void clientsGetFramesAtOnceAndOneLeavingStopsNoOther() throws Exception {
        Phone.sizeSurface(view);
        Camera.Size size = view.getCamera().getParameters().getPreviewSize();
        // A blank NV21 frame needs width*height luma bytes plus half as many chroma bytes, so
        // 640x480 gives 460800.
        Phone.deliver(view, new byte[size.width * size.height * 3 / 2]);
        try (Socket first = new Socket("127.0.0.1", 6333); Socket second = new Socket("127.0.0.1", 6333)) {
            readFrame(first);
            readFrame(second);
            // Closing one client must not stop the other, and the second must go on to receive 100
            // more frames, although only one frame was delivered.
            first.close();
            Thread.sleep(100);
            for (int i = 0; i < 100; i++)
                readFrame(second);
        }
    }

    @Test
    public void snapshotIsNullUntilAFrameComesAfterThePreviewIsSized() {
        Camera.Size size = view.getCamera().getParameters().getPreviewSize();
        // Delivered before the surface is sized, this frame must not produce a snapshot.
        Phone.deliver(view, new byte[size.width * size.height * 3 / 2]);
        Phone.sizeSurface(view);
        assertNull(view.getBitmap());

        // The preview size is read again because sizing the surface may change it, and the bitmap
        // must match the new size.
        size = view.getCamera().getParameters().getPreviewSize();
        Phone.deliver(view, new byte[size.width * size.height * 3 / 2]);
        Bitmap bitmap = view.getBitmap();
        assertEquals(size.width, bitmap.getWidth());
        assertEquals(size.height, bitmap.getHeight());
    }
}
