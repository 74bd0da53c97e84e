/*
 * Runs MainActivity through whole audio-mode calls against the scripted server and the fake
 * microphone from CallTestBase. The tests cover the permission prompt, queueing, and sending the
 * prompt and the first second of audio. They also cover answer text and playback, turn ends,
 * interrupts, ending a call, server-side closes, errors, and reconnecting after a dropped link.
 * The server is driven with send, and the client's events are read with next, which also runs the
 * main looper so the UI keeps up.
 */
package com.draronor.app;

import static com.draronor.app.TestSupport.await;
import static com.draronor.app.TestSupport.prefs;
import static com.draronor.app.TestSupport.samples;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioCallTest extends CallTestBase {

    @Before
    public void setUp() {
        prefs().edit().putString("instructions", "你是测试助手").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
    }

    /** Start button, the server lets the client in at once: the call is connected and recording. */
    private void startConnectedCall() throws Exception {
        // The upgrade must be queued before the click, because the click opens the WebSocket.
        server.accept();
        click(R.id.btn_main_call);
        // The client sends session.update only after queue_done, and it counts as connected once
        // session.created arrives.
        server.send("{\"type\":\"session.queue_done\"}");
        server.next("session.update");
        server.send("{\"type\":\"session.created\",\"session_id\":\"s1\",\"prompt_length\":6}");
        await("connected", () -> text(R.id.status_label).equals("已连接"));
    }

    /**
     * Little-endian float32 in one-line base64, the audio format the server sends.
     */
    private static String float32Base64(float... values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) out.putFloat(v);
        return android.util.Base64.encodeToString(out.array(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void callQueuesThenSendsPromptAndOneSecondOfAudio() throws Exception {
        // Denied first so that the click has to ask; the grant is then fed back by hand, as the
        // system would deliver it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        server.accept();
        click(R.id.btn_main_call);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // No mode is saved in this test, so the query carries mode=audio.
        assertEquals("/v1/realtime?mode=audio", server.server.takeRequest().getPath());

        server.send("{\"type\":\"session.queued\",\"position\":2,\"estimated_wait_s\":12.6}");
        await("queue overlay", () -> shown(R.id.queue_overlay));
        assertEquals("排队中", text(R.id.status_label));
        // An estimated wait of 12.6 seconds shows as 13.
        assertEquals("排队位置: 2，预计等待 13 秒", text(R.id.queue_label));

        server.send("{\"type\":\"session.queue_done\"}");
        JSONObject update = server.next("session.update");
        assertEquals("你是测试助手", update.getJSONObject("session").getString("instructions"));
        await("overlay hidden", () -> !shown(R.id.queue_overlay));

        server.send("{\"type\":\"session.created\",\"session_id\":\"s1\",\"prompt_length\":6}");
        // The first append follows session.created and holds the microphone's first 16000 samples,
        // with no video_frames in audio mode.
        JSONObject append = server.next("input_audio_buffer.append");
        assertEquals("已连接", text(R.id.status_label));
        assertTrue(shown(R.id.recording_indicator));
        assertFalse(append.has("video_frames"));
        assertArrayEquals(TestSupport.fed(0, 16000), samples(append.getString("audio")));
    }

    @Test
    public void answerShowsTextPlaysAudioAndEndsTurns() throws Exception {
        AtomicReference<AudioTrack> track = new AtomicReference<>();
        // Collects the 16-bit bytes written to the AudioTrack; 64 bytes is room for the few
        // samples this test plays.
        ByteBuffer played = ByteBuffer.allocate(64);
        // Keeps the track so that the interrupt check at the end can read its playback position.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            track.set(audioTrack);
            synchronized (played) {
                played.put(data);
            }
        });
        startConnectedCall();

        server.send("{\"type\":\"response.output_audio.delta\",\"text\":\"你好\",\"kv_cache_length\":100,"
                + "\"audio\":\"" + float32Base64(0.5f, -0.25f, 1.5f) + "\"}");
        await("bubble", () -> text(R.id.ai_bubble).equals("你好") && text(R.id.kv_cache_label).equals("KV: 100/8192"));
        assertTrue(shown(R.id.ai_bubble));
        assertEquals("AI 正在说话", text(R.id.status_label));
        synchronized (played) {
            // 0.5 gives 16383, -0.25 gives -8191 and 1.5 clamps to 32767, the same scaling tested
            // on PCMConverter.
            ByteBuffer expected = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) 16383).putShort((short) -8191).putShort((short) 32767);
            assertArrayEquals(expected.array(), java.util.Arrays.copyOf(played.array(), played.position()));
        }

        // end_of_turn appends this text to the bubble and moves the whole turn into the message
        // list.
        server.send("{\"type\":\"response.output_audio.delta\",\"text\":\"世界\",\"end_of_turn\":true,\"kv_cache_length\":120}");
        RecyclerView list = activity.findViewById(R.id.message_list);
        await("message", () -> list.getAdapter().getItemCount() == 1 && !shown(R.id.ai_bubble));
        // Measure and layout make the RecyclerView create its item views; before that,
        // findViewByPosition has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View item = list.getLayoutManager().findViewByPosition(0);
        assertEquals("你好世界", ((TextView) item.findViewById(R.id.msg_text)).getText().toString());
        assertEquals("AI", ((TextView) item.findViewById(R.id.msg_avatar)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.msg_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        server.send("{\"type\":\"response.output_audio.delta\",\"text\":\"再见\",\"kv_cache_length\":125}");
        await("bubble", () -> text(R.id.ai_bubble).equals("再见"));
        // response.listen also ends an open turn: 再见 becomes the second message and the bubble
        // hides.
        server.send("{\"type\":\"response.listen\",\"kv_cache_length\":130}");
        await("listening", () -> text(R.id.status_label).equals("正在聆听"));
        assertEquals("KV: 130/8192", text(R.id.kv_cache_label));
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(shown(R.id.ai_bubble));

        // Interrupt: whatever is still queued for playback is dropped
        server.send("{\"type\":\"response.output_audio.delta\",\"audio\":\"" + float32Base64(0.1f, 0.2f) + "\"}");
        // Waits until the track has played part of the new audio, so that the interrupt has queued
        // audio to drop.
        await("playback", () -> track.get() != null && track.get().getPlaybackHeadPosition() > 0);
        click(R.id.btn_interrupt);
        // A playback head back at 0 shows that the interrupt flushed the track.
        assertEquals(0, track.get().getPlaybackHeadPosition());
    }

    @Test
    public void mainButtonEndsCall() throws Exception {
        startConnectedCall();
        // During a call, the settings button shows a dialog instead of starting SettingsActivity.
        click(R.id.btn_settings_bottom);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("请先结束通话，再进入设置", message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.btn_main_call);
        assertEquals("user_stop", server.next("session.close").getString("reason"));
        // Advances the main looper's clock 300 ms so that work posted with a delay runs before the
        // idle state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("准备就绪", text(R.id.status_label));
        assertEquals("开始通话", text(R.id.btn_main_text));
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverClosingTheSessionEndsTheCallUnlessStopped() throws Exception {
        // Each reason with its expected toast; the last reason is shown after a generic prefix.
        String[][] cases = {{"timeout", "会话已超时，通话结束"}, {"context_full", "上下文已满，通话结束"},
                {"kicked", "会话已关闭: kicked"}};
        for (String[] c : cases) {
            startConnectedCall();
            // A stopped close before the real one must show no toast, which the check
            // shownToastCount == 1 confirms.
            server.send("{\"type\":\"session.closed\",\"reason\":\"stopped\"}");
            server.send("{\"type\":\"session.closed\",\"reason\":\"" + c[0] + "\"}");
            await(c[0], () -> text(R.id.status_label).equals("准备就绪"));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowToast.shownToastCount());
            ShadowToast.reset();
        }
    }

    @Test
    public void errorsShowTheErrorState() throws Exception {
        startConnectedCall();
        server.send("{\"type\":\"error\",\"error\":{\"code\":\"bad_request\",\"message\":\"参数错误\"}}");
        await("error", () -> text(R.id.status_label).equals("错误"));
        assertEquals("API 错误: 参数错误", ShadowToast.getTextOfLatestToast());
        assertEquals("开始通话", text(R.id.btn_main_text));

        // Binding port 0 and closing at once gives a port where nothing listens, so the next
        // connect fails.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs().edit().putString("baseUrl", "ws://localhost:" + port + "/v1/realtime").apply();
        click(R.id.btn_main_call);
        // Starting again first closes the link left over from the errored call.
        await("old link closed", () -> server.closes == 1);
        await("connection failed", () -> text(R.id.status_label).equals("连接失败"));
        assertEquals("WebSocket 连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());

        // With an empty base URL the click changes nothing: the failed state and the hidden
        // interrupt button remain.
        prefs().edit().putString("baseUrl", "").apply();
        click(R.id.btn_main_call);
        assertEquals("连接失败", text(R.id.status_label));
        assertFalse(shown(R.id.btn_interrupt));

        // Started again from the error, one recorder feeds the call: its seconds follow each other
        prefs().edit().putString("baseUrl", server.url()).apply();
        startConnectedCall();
        // Skips the first second, then compares two seconds that follow each other.
        server.next("input_audio_buffer.append");
        short[] a = samples(server.next("input_audio_buffer.append").getString("audio"));
        short[] b = samples(server.next("input_audio_buffer.append").getString("audio"));
        // Within a chunk the samples step by 7, as the fake microphone feeds them, with the sum
        // wrapping as a short.
        assertEquals((short) (a[0] + 7 * 15999), a[15999]);
        // The next chunk goes on at the very next sample, which would not hold if two recorders
        // shared the microphone.
        assertEquals((short) (a[15999] + 7), b[0]);
    }

    @Test
    public void droppedLinkRetriesEveryFiveSecondsUntilBack() throws Exception {
        startConnectedCall();
        server.next("input_audio_buffer.append");
        // Drops everything already received, so the calls to next below see only events sent after
        // the reconnect.
        server.received.clear();

        // Enqueued ahead of the accept below, so the first reconnect attempt gets this 503 and
        // fails.
        server.server.enqueue(new MockResponse().setResponseCode(503)); // the first retry fails
        server.socket.close(1001, "going away");
        await("reconnecting", () -> text(R.id.status_label).equals("连接断开，正在重连…"));
        assertFalse(shown(R.id.recording_indicator));

        server.accept();
        // Advances the main looper in 500 ms steps, at most 40 of them, until the server has seen
        // three requests: the first call, the failed retry and the one that succeeds.
        for (int i = 0; i < 40 && server.server.getRequestCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            TestSupport.sleep(20);
        }
        assertEquals(3, server.server.getRequestCount());
        server.send("{\"type\":\"session.queue_done\"}");
        server.send("{\"type\":\"session.created\",\"session_id\":\"s2\",\"prompt_length\":6}");
        // After a reconnect, session.update carries the saved instructions again.
        assertEquals("你是测试助手", server.next("session.update").getJSONObject("session").getString("instructions"));
        server.next("input_audio_buffer.append");
        assertEquals("已连接", text(R.id.status_label));
        assertTrue(shown(R.id.recording_indicator));
    }
}
