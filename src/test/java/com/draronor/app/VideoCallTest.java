/*
 * Drives the app's video call through Robolectric against the fake realtime server held by
 * CallTestBase. setUp stores the video mode and grants microphone and camera permissions.
 * startWithCamera registers one camera with a chosen lens facing, launches the screen and gives
 * the preview a surface. The first test follows a call from its request, through the first audio
 * append that carries a frame, to hang-up. The second test checks camera flipping while idle and
 * during a call, and the error shown when the camera cannot start.
 */
package com.draronor.app;

import static com.draronor.app.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest extends CallTestBase {

    @Before
    public void setUp() {
        // The stored mode makes the call a video call; the first test checks that the request path
        // carries it as mode=video.
        prefs().edit().putString("mode", "video").apply();
        // Granting both permissions up front lets a call start without a prompt; the second test
        // revokes the camera to force one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** A camera with this lens facing, then the call screen with its preview surface ready. */
    private void startWithCamera(int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Only camera id "0" exists, so its lens facing decides whether the camera the app prefers
        // is present.
        shadowOf(cameras).addCamera("0", characteristics);
        // After launch the preview TextureView is given a SurfaceTexture, so the app finds its
        // preview surface ready.
        launch();
        ((TextureView) activity.findViewById(R.id.camera_preview)).setSurfaceTexture(new SurfaceTexture(0));
    }

    @Test
    public void videoCallSendsTheNewestFrameWithTheAudio() throws Exception {
        startWithCamera(CameraCharacteristics.LENS_FACING_FRONT);
        server.accept();
        click(R.id.btn_main_call);
        assertEquals("/v1/realtime?mode=video", server.server.takeRequest().getPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.voice_icon).getVisibility());
        // These two events arrive in the same order that RealtimeServer.admit sends them, with
        // queue_done first.
        server.send("{\"type\":\"session.queue_done\"}");
        server.send("{\"type\":\"session.created\",\"session_id\":\"v1\",\"prompt_length\":6}");

        JSONObject append = server.next("input_audio_buffer.append");
        // The first second of audio may go out before any frame has been captured, so one more
        // append is read when the first lacks video_frames.
        if (!append.has("video_frames")) append = server.next("input_audio_buffer.append");
        JSONArray frames = append.getJSONArray("video_frames");
        assertEquals(1, frames.length());
        byte[] jpeg = Base64.decode(frames.getString(0), Base64.NO_WRAP);
        // FF D8 is the JPEG start-of-image marker, so the frame arrives as an encoded JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // 16000 samples is one second of audio at 16 kHz, sent together with the frame.
        assertEquals(16000, TestSupport.samples(append.getString("audio")).length);

        click(R.id.btn_main_call);
        server.next("session.close");
        // Idling the main looper for 300 ms lets delayed UI work after the close run before the
        // preview and the voice icon are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_icon).getVisibility());
    }

    @Test
    public void flipWorksWhileIdleOnlyAndAMissingLensFailsToStart() throws Exception {
        startWithCamera(CameraCharacteristics.LENS_FACING_BACK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_flip_camera).getVisibility());
        // The first flip stores useFrontCamera false and shows the rear-camera toast; the second
        // flip stores true again.
        click(R.id.btn_flip_camera);
        assertEquals("已切换到后置摄像头", ShadowToast.getTextOfLatestToast());
        assertEquals(false, prefs().getBoolean("useFrontCamera", true));
        click(R.id.btn_flip_camera);
        assertEquals("已切换到前置摄像头", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("useFrontCamera", false));

        // With the camera denied, the call button must ask again, and the request lists both
        // permissions even though audio is still granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        server.accept();
        click(R.id.btn_main_call);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked);
        // The result is handed in as granted for request code 1001, while the shadow still denies
        // the camera and the only camera faces back with the front one preferred, so the app is
        // expected to report a failed camera start.
        activity.onRequestPermissionsResult(1001, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("摄像头启动失败", ShadowToast.getTextOfLatestToast());
        // During a call the flip is refused with a toast, and the stored preference stays on the
        // front camera.
        click(R.id.btn_flip_camera);
        assertEquals("通话中无法切换摄像头", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("useFrontCamera", false));
    }
}
