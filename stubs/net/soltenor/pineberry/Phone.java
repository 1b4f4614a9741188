/*
 * Stand-in for the phone, and the start. Under Robolectric it launches MainActivity, plays the
 * window system (the view's SurfaceHolder callbacks) and the camera (a picture, as NV21 frames,
 * into the shadow camera's preview callback every 33 ms), then finishes the activity.
 * Start: mvn test -Dtest=Phone -Dpicture=<PNG or JPEG file> -Dseconds=<n>
 */
package net.soltenor.pineberry;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static CameraSurfaceView cameraView(MainActivity activity) {
        return (CameraSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void createSurface(CameraSurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** The surface gets a landscape size. */
    static void sizeSurface(CameraSurfaceView view) {
        // The size is always 1920x1080 and the format always RGBX_8888, whatever device is run; a
        // real window system reports the surface's actual size and format here.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1920, 1080);
    }

    static void destroySurface(CameraSurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(holder);
    }

    /** The picture scaled to the preview size, as an NV21 frame. */
    static byte[] nv21(BufferedImage picture, Camera.Size size) {
        int width = size.width, height = size.height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.createGraphics().drawImage(picture, 0, 0, width, height, null);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                frame[y * width + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    int uv = width * height + y / 2 * width + x;
                    frame[uv] = (byte) (128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    frame[uv + 1] = (byte) (128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        return frame;
    }

    /** The camera delivers a frame, and 33 ms pass on the main looper. */
    static void deliver(CameraSurfaceView view, byte[] frame) {
        // A frame reaches the preview callback only when a caller asks for one; a real camera
        // delivers frames on its own while the preview runs.
        shadowOf(view.getCamera()).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
    }

    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("picture", ""));
        BufferedImage picture = file.canRead() ? ImageIO.read(file) : null;
        assertNotNull("Cannot read the picture '" + file + "': name a PNG or JPEG file with -Dpicture=", picture);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CameraSurfaceView view = cameraView(controller.get());
        createSurface(view);
        sizeSurface(view);
        Camera.Size size = view.getCamera().getParameters().getPreviewSize();
        System.out.println("Serving on port 6333, preview " + size.width + "x" + size.height);
        byte[] frame = nv21(picture, size);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            deliver(view, frame);
            Thread.sleep(33);
        }
        destroySurface(view);
        controller.pause().stop().destroy();
    }
}
