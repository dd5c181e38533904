/*
 * Opens the first front-facing camera with a preview running into an offscreen SurfaceTexture, so
 * a still can be captured with no view on screen. takePicture captures a JPEG for the intruder
 * then in mIntruder and writes it under the app's files directory. The record is then stored
 * through IntruderHelper, and a new intruder is flagged in the settings when the record is added.
 * Calls are expected in the order init, any number of takePicture, then release.
 */
package incredible.apps.applock.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import incredible.apps.applock.bean.Intruder;
import incredible.apps.applock.db.IntruderHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture with the front camera, without a visible preview, and stores it as an intruder
 * record. init() opens the camera, takePicture() records mIntruder, release() frees the camera.
 */
public class SelfieTaker {

    /**
     * Must be set by the caller before takePicture; it is read once per capture.
     */
    public Intruder mIntruder;
    private final Context mContext;
    private final IntruderHelper mHelper;
    private Camera mCamera;
    private SurfaceTexture mTexture;
    /**
     * Blocks a second capture while one is pending. It is cleared when the picture arrives, when
     * takePicture throws, and on release.
     */
    private boolean mTaking;

    public SelfieTaker(Context context) {
        mContext = context.getApplicationContext();
        mHelper = new IntruderHelper(mContext);
    }

    public void init() {
        // A camera that is already open is kept, so repeated init calls are harmless.
        if (mCamera != null) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    break;
                }
            }
            // With no front camera the instance stays unopened, and takePicture does nothing.
            if (mCamera == null) return;
            if (DeviceUtils.isSamsungDevice() && DeviceUtils.isSamsungGalaxyS3()) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(DeviceUtils.SAMSUNG_S3_PREVIEW_WIDTH, DeviceUtils.SAMSUNG_S3_PREVIEW_HEIGHT);
                mCamera.setParameters(parameters);
            }
            // The camera needs a preview target before it can take pictures, and a texture with no
            // view satisfies that.
            mTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mTexture);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure while opening or configuring releases what was opened, leaving mCamera
            // null.
            release();
        }
    }

    public void takePicture() {
        if (mCamera == null || mIntruder == null || mTaking) return;
        // Captured now, so reassigning mIntruder before the callback cannot attach the photo to a
        // different record.
        final Intruder intruder = mIntruder;
        mTaking = true;
        try {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    mTaking = false;
                    save(intruder, data);
                    try {
                        // The preview stops after a capture, so it is restarted to allow the next
                        // one; a failure here is ignored.
                        camera.startPreview();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            mTaking = false;
        }
    }

    private void save(Intruder intruder, byte[] data) {
        File dir = new File(mContext.getFilesDir(), "intruders");
        // The file name comes from the intruder's time, so two captures with equal times write to
        // the same file.
        File file = new File(dir, "intruder_" + intruder.getTime() + ".jpg");
        FileOutputStream out = null;
        try {
            dir.mkdirs();
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            // On a write failure the record is neither updated nor stored.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        intruder.setPicPath(file.getAbsolutePath());
        if (mHelper.addLookMyPrivate(intruder)) {
            PreferenceSettings.saveNewIntruder(true);
        }
    }

    public void release() {
        mTaking = false;
        if (mCamera != null) {
            try {
                // stopPreview may throw; the camera is still released and cleared.
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            mCamera.release();
            mCamera = null;
        }
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }
    }
}
