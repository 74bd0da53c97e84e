/*
 * Opens the camera facing the chosen way through Camera2, streams its preview into the given
 * TextureView, and on request snapshots that preview as a base64 JPEG. start finds a camera id and
 * opens it. onOpened stores the device, and startPreview builds a one-surface session whose
 * repeating request keeps the view filled. getLatestFrameBase64 posts grabFrame to the main thread
 * and returns whatever an earlier grab stored. stop cancels a pending grab, closes the session and
 * then the device, and clears the stored frame.
 */
package com.draronor.app;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * 摄像头采集 (Camera2)
 *
 * 说明: 预览流进通话界面的 TextureView；录音线程每秒取一次最新帧，
 *       帧为 320x240 JPEG (质量 70)，base64 编码后随 input_audio_buffer.append 发送。
 */
public class VideoFrameCapture {
    private static final String TAG = "VideoFrameCapture";

    private final TextureView preview;
    // Camera callbacks and frame grabs run on the UI thread, which TextureView.getBitmap needs.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable kept for the object's life so that stop's removeCallbacks can find and cancel a
     * grab that was already posted; a fresh method reference per post would not match it.
     */
    private final Runnable frameGrabber = this::grabFrame;

    /**
     * Read only when start looks up a camera, so a change takes effect on the next start.
     */
    private boolean useFrontCamera = true;
    /**
     * Set by stop and read in onOpened, which can arrive after stop because opening is
     * asynchronous.
     */
    private boolean stopped = false;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Written by grabFrame on the main thread and read on the caller's thread; volatile makes each
     * new string visible to that reader.
     */
    private volatile String latestFrame;

    public VideoFrameCapture(TextureView preview) {
        this.preview = preview;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    /**
     * 打开摄像头并把预览输出到 TextureView 的 SurfaceTexture
     * @return false: 没有对应朝向的摄像头，或无法打开
     */
    public boolean start(CameraManager cameraManager) {
        try {
            String cameraId = findCameraId(cameraManager);
            if (cameraId == null) {
                Log.e(TAG, "没有" + (useFrontCamera ? "前置" : "后置") + "摄像头");
                return false;
            }
            // openCamera only queues the open. The true below means the request was made, and a
            // later failure arrives in onError instead.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // stop() may come before the camera finishes opening.
                    if (stopped) {
                        camera.close();
                        return;
                    }
                    // Stored before startPreview, which reads cameraDevice to build the request
                    // and the session.
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Clearing the field makes a session still being configured close itself in
                    // onConfigured.
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "摄像头错误: " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, mainHandler);
            Log.d(TAG, "打开摄像头: " + cameraId);
            return true;
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // Each of these ends in false, the same result as when no camera matches.
            Log.e(TAG, "打开摄像头失败", e);
            return false;
        }
    }

    /**
     * Returns the first id, in CameraManager's list order, whose LENS_FACING equals the wanted
     * facing, or null when none does.
     */
    private String findCameraId(CameraManager cameraManager) throws CameraAccessException {
        int facing = useFrontCamera
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : cameraManager.getCameraIdList()) {
            Integer lensFacing = cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING);
            // The null check comes first because comparing a null Integer with an int would unbox
            // it and throw NullPointerException.
            if (lensFacing != null && lensFacing == facing) return id;
        }
        return null;
    }

    private void startPreview() {
        try {
            // This is null until the view's surface exists; the next line would then throw, and
            // the catch below logs it with no preview started.
            SurfaceTexture texture = preview.getSurfaceTexture();
            // Uses the same width and height that grabFrame later passes to getBitmap.
            texture.setDefaultBufferSize(Constants.VIDEO_FRAME_WIDTH, Constants.VIDEO_FRAME_HEIGHT);
            Surface surface = new Surface(texture);
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The request's only target is the session's only output surface; Camera2 rejects
            // requests aimed at surfaces the session was not built with.
            request.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // cameraDevice is null when stop, onDisconnected or onError ran during
                            // setup; the new session is then closed instead of kept.
                            if (cameraDevice == null) {
                                session.close();
                                return;
                            }
                            captureSession = session;
                            try {
                                // The repeating request keeps preview frames flowing until the
                                // session closes, so no per-frame callback is passed.
                                session.setRepeatingRequest(request.build(), null, mainHandler);
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "预览请求失败", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "预览会话配置失败");
                        }
                    }, mainHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "启动预览失败", e);
        }
    }

    /**
     * 停止采集并释放摄像头（未启动时调用也无妨）
     */
    public void stop() {
        // Set first, so that an onOpened still on its way closes the camera instead of starting a
        // preview.
        stopped = true;
        mainHandler.removeCallbacks(frameGrabber);
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // Callers get null again until another grab stores a frame.
        latestFrame = null;
    }

    /**
     * 最新一帧: JPEG base64 (NO_WRAP)，第一帧之前为 null
     * 由录音线程每秒调用：在 UI 线程截取预览画面，留给下一次调用
     */
    public String getLatestFrameBase64() {
        // Called once a second, the first call returns null and posts a grab. If that grab runs
        // with a session open, the call one second later returns its frame and posts the next
        // grab.
        mainHandler.post(frameGrabber);
        return latestFrame;
    }

    private void grabFrame() {
        // Without a running session or an available surface nothing is grabbed, and latestFrame
        // keeps its previous value.
        if (captureSession == null || !preview.isAvailable()) return;
        Bitmap bitmap = preview.getBitmap(Constants.VIDEO_FRAME_WIDTH, Constants.VIDEO_FRAME_HEIGHT);
        if (bitmap == null) return;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.VIDEO_JPEG_QUALITY, jpeg);
        // The bitmap is not used after compress, so its pixel memory is released at once.
        bitmap.recycle();
        // NO_WRAP keeps the base64 on one line, so it can go into a JSON string as it is.
        latestFrame = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }
}
