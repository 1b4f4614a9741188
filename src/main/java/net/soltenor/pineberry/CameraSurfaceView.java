/*
 * Shows the camera preview on a surface and turns the newest preview frame into JPEG bytes for the
 * shared Buffer. Surface callbacks drive the lifecycle: surfaceCreated opens the camera, hooks a
 * preview callback that keeps only the latest raw frame, and starts a repeating publish task.
 * surfaceChanged then picks the preview size and starts the preview, and surfaceDestroyed stops
 * the task and releases the camera. Frames are ignored until surfaceChanged has stored
 * mParameters, because encoding needs the format and size.
 */
package net.soltenor.pineberry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Pineberry_CSV";
    private Camera                  mCamera = null;
    private SurfaceHolder           mSurfaceHolder;
    private Camera.Size             mPreviewSize;
    private List<Camera.Size>	    mSupportedPreviewSizes;
    private Camera.Parameters       mParameters;
    private Context				    mContext;
    /**
     * Latest raw preview frame, overwritten on every callback; it stays null until a frame arrives
     * after mParameters is set.
     */
    private byte[]					mPreviewFrame;
    private Bitmap					mBitmap;
    /**
     * Last successful JPEG result; getBytes returns it again if an encode throws IOException.
     */
    private byte[]                  mBytes;
    private Handler                 mHandler;
    private Runnable                mRunnable;

    public CameraSurfaceView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mContext = context;
        try {
            mSurfaceHolder = getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            try {
                // Camera.open throws a RuntimeException when the camera is busy or absent; mCamera
                // then stays null, and the method returns before any callback or task is set up.
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                // camera unavailable; handled below
            }
        }
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
        } catch (Exception e) {
            // A failure while binding the preview surface releases the camera, so it is not held
            // open without a display.
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
        }
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mParameters == null)
                    return;
                mPreviewFrame = data;
            }
        });

        setWillNotDraw(false);

        // The Handler posts to the looper of the thread running surfaceCreated, so the publish
        // task runs on that thread.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Buffer.write(getBytes());
                // Reposting every 33 ms gives roughly 30 publishes a second (1000 / 33 ≈ 30);
                // Buffer.write drops the null that getBytes returns before the first frame.
                mHandler.postDelayed(this, 33);
            }
        };
        mHandler.postDelayed(mRunnable, 33);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            mParameters = mCamera.getParameters();
            List<Camera.Size> supportedPreviewSizes = mParameters.getSupportedPreviewSizes();
            mPreviewSize = supportedPreviewSizes.get(0);
            // Keeps the size with the largest pixel area, e.g. 1920x1080 (2,073,600) beats
            // 1280x720 (921,600); when areas are equal the earlier entry wins, because the
            // comparison is strict.
            for (Camera.Size p : supportedPreviewSizes)
                if (p.width * p.height > mPreviewSize.width * mPreviewSize.height)
                    mPreviewSize = p;
            mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure here releases the camera, so later callbacks find it null.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The task is removed first so it stops publishing before the camera is released.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Encodes the same way as getBytes but at quality 75 and decodes the result into a Bitmap;
     * returns null until parameters, size and a frame all exist, and the previous bitmap if
     * encoding throws.
     */
    public Bitmap getBitmap() {
        try {
            if (mParameters == null) return null;
            if (mPreviewSize == null) return null;
            if (mPreviewFrame == null) return null;
            int format = mParameters.getPreviewFormat();
            YuvImage image = new YuvImage(mPreviewFrame, format, mPreviewSize.width, mPreviewSize.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 75, stream);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            mBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }
    public byte[] getBytes() {
        try {
            if (mParameters == null) return null;
            if (mPreviewSize == null) return null;
            if (mPreviewFrame == null) return null;
            int format = mParameters.getPreviewFormat();
            // The raw frame is read with the preview's own format and the chosen size, which is
            // why frames are dropped until mParameters exists.
            YuvImage image = new YuvImage(mPreviewFrame, format, mPreviewSize.width, mPreviewSize.height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Full-frame JPEG at quality 100; this is the payload the server sends to clients.
            image.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 100, stream);
            mBytes = stream.toByteArray();
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBytes;
    }
    public Camera getCamera(){
        return mCamera;
    }
}
