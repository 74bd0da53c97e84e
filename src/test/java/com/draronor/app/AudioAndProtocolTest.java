/*
 * Tests three pieces without the call screen. The first is PCMConverter's conversions between
 * little-endian int16 PCM, float32 and base64. The second is how PCMAudioRecorder cuts microphone
 * reads into one-second chunks. The third is RealtimeAPI's URL and JSON events against
 * TestSupport's scripted WebSocket server. Robolectric supplies Android's Base64 and a shadow
 * microphone.
 */
package com.draronor.app;

import static com.draronor.app.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioAndProtocolTest {

    /**
     * Packs each value as a little-endian 16-bit sample; values outside the short range wrap
     * through the cast.
     */
    private static byte[] int16(int... samples) {
        ByteBuffer out = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) out.putShort((short) s);
        return out.array();
    }

    /**
     * Bytes past the last whole group of four are dropped by the integer division.
     */
    private static float[] floats(byte[] float32) {
        ByteBuffer in = ByteBuffer.wrap(float32).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[float32.length / 4];
        for (int i = 0; i < out.length; i++) out[i] = in.getFloat();
        return out;
    }

    @Test
    public void converterMapsInt16ToFloat32AndClampsBack() {
        // Nine bytes hold four samples plus one spare byte, and the four expected floats show that
        // the spare byte yields nothing.
        byte[] withOddByte = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) 16384).putShort((short) -32768).putShort((short) 32767).array();
        // Samples are divided by 32768: 16384 gives 0.5, -32768 gives -1 and 32767 gives just
        // under 1.
        assertArrayEquals(new float[] {0f, 0.5f, -1f, 32767 / 32768f}, floats(PCMConverter.int16ToFloat32(withOddByte)), 0f);

        ByteBuffer f32 = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : new float[] {0.5f, -1f, 2f, -3f, Float.NaN}) f32.putFloat(f);
        // Twenty-two bytes hold five floats plus two spare bytes. Expected: 0.5 gives 16383, -1
        // gives -32767, 2 and -3 clamp to 32767 and -32767, and NaN gives 0.
        assertArrayEquals(int16(16383, -32767, 32767, -32767, 0), PCMConverter.float32ToInt16(f32.array()));

        String base64 = PCMConverter.int16PcmToBase64Float32(int16(16384, -32768));
        // The round trip is not exact: 16384 becomes 0.5 and then 16383, and -32768 becomes -1 and
        // then -32767.
        assertArrayEquals(int16(16383, -32767), PCMConverter.base64Float32ToInt16Pcm(base64));
        // An empty base64 string decodes to an empty array rather than failing.
        assertEquals(0, PCMConverter.base64Float32ToInt16Pcm("").length);
    }

    @Test
    public void recorderKeepsWhatCrossesTheSecondBoundary() throws Exception {
        TestSupport.feedMicrophone(6000); // 5 reads make 30000 bytes; the 6th crosses 32000
        BlockingQueue<String> seconds = new LinkedBlockingQueue<>();
        // Each finished second arrives through the callback; the blocking queue hands it from the
        // recorder's thread to the test.
        PCMAudioRecorder recorder = new PCMAudioRecorder(seconds::add);
        assertTrue(recorder.start());
        String first = seconds.poll(10, TimeUnit.SECONDS);
        String second = seconds.poll(10, TimeUnit.SECONDS);
        recorder.stop();
        // 32000 bytes are 16000 samples. The sixth read ends at 36000 bytes, so its 2000 samples
        // past the boundary must open the second chunk.
        assertArrayEquals(TestSupport.fed(0, 16000), TestSupport.samples(first));
        assertArrayEquals(TestSupport.fed(16000, 16000), TestSupport.samples(second));
    }

    @Test
    public void realtimeApiJoinsTheModeToAQueryAndSendsTheProtocol() throws Exception {
        TestSupport.ScriptedServer server = new TestSupport.ScriptedServer();
        server.accept();
        // The base URL already carries a query, so the mode has to be joined with & and not with a
        // second ?.
        RealtimeAPI api = new RealtimeAPI("video", server.url() + "?token=abc", "提示");
        api.connect();
        assertEquals("/v1/realtime?token=abc&mode=video", server.server.takeRequest().getPath());
        await("open", api::isConnected);

        // The frame goes into a one-element video_frames array, true into force_listen and 2 into
        // max_slice_nums.
        api.appendAudioVideo("QUFB", "/9j/", true, 2);
        JSONObject full = server.next("input_audio_buffer.append");
        assertEquals(1, full.getJSONArray("video_frames").length());
        assertEquals("/9j/", full.getJSONArray("video_frames").getString(0));
        assertTrue(full.getBoolean("force_listen"));
        assertEquals(2, full.getInt("max_slice_nums"));
        // With no frame, false and 0, none of the three optional keys may appear.
        api.appendAudioVideo("QUFB", null, false, 0);
        JSONObject bare = server.next("input_audio_buffer.append");
        assertEquals("QUFB", bare.getString("audio"));
        assertFalse(bare.has("video_frames") || bare.has("force_listen") || bare.has("max_slice_nums"));
        // An empty second argument must leave tts_ref_audio out of the session.
        api.sendSessionUpdate("cmVm", "");
        JSONObject session = server.next("session.update").getJSONObject("session");
        assertEquals("提示", session.getString("instructions"));
        assertEquals("cmVm", session.getString("ref_audio"));
        assertFalse(session.has("tts_ref_audio"));

        // A new link replaces the first, whose late close leaves the new one connected
        WebSocket first = server.socket;
        server.accept();
        api.connect();
        // Arrives on the new link, showing that events there are handled.
        server.send("{\"type\":\"response.listen\",\"kv_cache_length\":77}");
        await("kv", () -> api.getKvCacheLength() == 77);
        first.close(1000, null);
        await("first link closed", () -> server.closes == 1);
        // Gives the first link's close time to reach the client before checking that the new link
        // still carries audio.
        TestSupport.sleep(100);
        api.appendAudio("QkJC");
        assertEquals("QkJC", server.next("input_audio_buffer.append").getString("audio"));
        // A server-side session.closed is enough to make the client report itself disconnected.
        server.send("{\"type\":\"session.closed\",\"reason\":\"timeout\"}");
        await("closed", () -> !api.isConnected());
        api.close();
        server.shutdown();
    }
}
