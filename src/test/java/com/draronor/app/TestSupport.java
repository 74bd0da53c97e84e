package com.draronor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Helpers shared by the tests: the app's prefs, waiting on the UI thread, a scripted server, the microphone. */
final class TestSupport {
    private TestSupport() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("draronor_prefs", Context.MODE_PRIVATE);
    }

    /** Runs the UI thread's posted work until the condition holds (10 s at most). */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The microphone: sample n is n * 7 (as a short), at most bytesPerRead bytes every 25 ms. */
    static void feedMicrophone(int bytesPerRead) {
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                sleep(25);
                int size = Math.min(sizeInBytes, bytesPerRead);
                ByteBuffer out = ByteBuffer.wrap(audioData, offsetInBytes, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++) out.putShort((short) (next[0]++ * 7));
                return size;
            }
        });
    }

    /** The samples that the microphone gives from sample n on. */
    static short[] fed(int from, int count) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) out[i] = (short) ((from + i) * 7);
        return out;
    }

    /** Decodes base64 float32 audio back to 16-bit samples. */
    static short[] samples(String base64Float32) {
        ByteBuffer in = ByteBuffer.wrap(android.util.Base64.decode(base64Float32, android.util.Base64.NO_WRAP))
                .order(ByteOrder.LITTLE_ENDIAN);
        short[] out = new short[in.remaining() / 4];
        for (int i = 0; i < out.length; i++) out[i] = (short) Math.round(in.getFloat() * 32768);
        return out;
    }

    /** A Realtime API server scripted by the test (MockWebServer with WebSocket upgrades). */
    static final class ScriptedServer extends WebSocketListener {
        final MockWebServer server = new MockWebServer();
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        volatile WebSocket socket;
        /** How many of its links the client has closed or answered a close on. */
        volatile int closes;

        ScriptedServer() throws IOException {
            server.start();
        }

        /** Accepts the next connection as a WebSocket. */
        void accept() {
            socket = null;
            server.enqueue(new MockResponse().withWebSocketUpgrade(this));
        }

        String url() {
            return server.url("/v1/realtime").toString().replaceFirst("^http", "ws");
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            socket = ws;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                received.add(new JSONObject(text));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            closes++;
            ws.close(1000, null);
        }

        void send(String json) {
            await("the client's socket", () -> socket != null);
            socket.send(json);
        }

        /** The next event of this type that the client sent, running the UI thread meanwhile. */
        JSONObject next(String type) {
            JSONObject[] found = {null};
            await("the client's " + type, () -> {
                for (JSONObject event; (event = received.poll()) != null; ) {
                    if (type.equals(event.optString("type"))) {
                        found[0] = event;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        void shutdown() throws IOException {
            server.shutdown();
        }
    }
}
