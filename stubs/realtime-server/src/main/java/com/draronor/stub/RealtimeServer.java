package com.draronor.stub;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Realtime API server (the speech and vision model service), which can't be had
 * here. It speaks the app's protocol on 127.0.0.1 so that a call can run on this machine, and
 * answers from what the client sends, with no model behind it: each turn says how long and how
 * loud the user spoke and how many camera frames came with it, and echoes the speech back as the
 * answer's audio (resampled from 16 kHz to 24 kHz).
 *
 * Usage: RealtimeServer PORT [SLOTS] [AUDIO_TIMEOUT_S] [VIDEO_TIMEOUT_S]
 * The app reaches it with the base URL ws://127.0.0.1:PORT/v1/realtime.
 */
public class RealtimeServer extends WebSocketServer {
    private static final int INPUT_RATE = 16000;
    private static final int OUTPUT_RATE = 24000;
    private static final int MAX_KV_CACHE = 8192;
    /** RMS level above which a second of audio counts as speech. */
    private static final double QUIET_LEVEL = 0.02;
    /** Context used per second of audio and per camera frame taken in. */
    private static final int KV_PER_SECOND = 25;
    private static final int KV_PER_FRAME = 64;
    /** Output samples per response.output_audio.delta (half a second). */
    private static final int DELTA_SAMPLES = OUTPUT_RATE / 2;

    /** One client's session and the turn it is in. */
    private static final class Session {
        final String id = "sess_" + UUID.randomUUID().toString().substring(0, 8);
        final String mode;
        long startedAt;
        boolean admitted;
        boolean closed;
        String instructions = "";
        int kvCacheLength;
        // 当前一轮
        List<float[]> speech = new ArrayList<>();
        double levelSum;
        int frames;
        long frameBytes;

        Session(String mode) {
            this.mode = mode;
        }
    }

    private final int slots;
    private final int audioTimeoutS;
    private final int videoTimeoutS;
    private final Set<WebSocket> active = new LinkedHashSet<>();
    private final List<WebSocket> waiting = new ArrayList<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();

    public RealtimeServer(int port, int slots, int audioTimeoutS, int videoTimeoutS) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.slots = slots;
        this.audioTimeoutS = audioTimeoutS;
        this.videoTimeoutS = videoTimeoutS;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: RealtimeServer PORT [SLOTS] [AUDIO_TIMEOUT_S] [VIDEO_TIMEOUT_S]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int slots = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        int audioTimeout = args.length > 2 ? Integer.parseInt(args[2]) : 600;
        int videoTimeout = args.length > 3 ? Integer.parseInt(args[3]) : 300;
        new RealtimeServer(port, slots, audioTimeout, videoTimeout).start();
    }

    @Override
    public void onStart() {
        log("listening on " + getAddress() + ", slots " + slots + ", timeouts audio "
                + audioTimeoutS + " s / video " + videoTimeoutS + " s");
        clock.scheduleAtFixedRate(this::checkTimeouts, 1, 1, TimeUnit.SECONDS);
    }

    // ==================== 连接与排队 ====================

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String mode = query(handshake.getResourceDescriptor(), "mode");
        log("open " + conn.getRemoteSocketAddress() + " mode=" + mode);
        if (!"audio".equals(mode) && !"video".equals(mode)) {
            send(conn, new JSONObject().put("type", "error").put("error", new JSONObject()
                    .put("code", "invalid_mode")
                    .put("message", "mode must be audio or video, not " + mode)));
            conn.close(1008, "invalid mode");
            return;
        }
        conn.setAttachment(new Session(mode));
        if (active.size() < slots) {
            admit(conn);
        } else {
            waiting.add(conn);
            send(conn, new JSONObject().put("type", "session.queued")
                    .put("position", waiting.size())
                    .put("estimated_wait_s", estimatedWait(waiting.size())));
        }
    }

    private static String query(String resource, String name) {
        String q = URI.create(resource).getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? kv[1] : "";
        }
        return null;
    }

    /** Seconds until the given queue position gets a slot, if every session ran to its timeout. */
    private double estimatedWait(int position) {
        List<Double> remaining = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (WebSocket c : active) {
            Session s = c.getAttachment();
            remaining.add(Math.max(0, timeoutS(s) - (now - s.startedAt) / 1000.0));
        }
        if (remaining.isEmpty()) return 0;
        remaining.sort(null);
        // 第 position 个空出的位置；排在前面的会话按音频时长计
        int i = position - 1;
        double wait = remaining.get(i % remaining.size()) + (i / remaining.size()) * (double) audioTimeoutS;
        return Math.round(wait * 10) / 10.0;
    }

    private int timeoutS(Session s) {
        return "video".equals(s.mode) ? videoTimeoutS : audioTimeoutS;
    }

    private void admit(WebSocket conn) {
        Session s = conn.getAttachment();
        s.admitted = true;
        s.startedAt = System.currentTimeMillis();
        active.add(conn);
        send(conn, new JSONObject().put("type", "session.queue_done"));
        send(conn, new JSONObject().put("type", "session.created")
                .put("session_id", s.id)
                .put("prompt_length", s.instructions.length()));
    }

    /** Frees the connection's slot or queue place, and lets the next in the queue in. */
    private void release(WebSocket conn) {
        waiting.remove(conn);
        if (!active.remove(conn)) return;
        if (!waiting.isEmpty()) admit(waiting.remove(0));
        for (int i = 0; i < waiting.size(); i++) {
            send(waiting.get(i), new JSONObject().put("type", "session.queue_update")
                    .put("position", i + 1)
                    .put("estimated_wait_s", estimatedWait(i + 1)));
        }
    }

    /** session.closed: the socket stays open until the client closes it. */
    private void closeSession(WebSocket conn, String reason) {
        Session s = conn.getAttachment();
        if (s.closed) return;
        s.closed = true;
        send(conn, new JSONObject().put("type", "session.closed").put("reason", reason));
        release(conn);
    }

    private synchronized void checkTimeouts() {
        long now = System.currentTimeMillis();
        for (WebSocket conn : new ArrayList<>(active)) {
            Session s = conn.getAttachment();
            if (now - s.startedAt > timeoutS(s) * 1000L) closeSession(conn, "timeout");
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log("close " + conn.getRemoteSocketAddress() + " code=" + code);
        if (conn.getAttachment() != null) release(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error " + ex);
    }

    // ==================== 客户端事件 ====================

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Session s = conn.getAttachment();
        if (s == null) return;
        JSONObject event = new JSONObject(message);
        String type = event.optString("type");
        switch (type) {
            case "session.update": {
                String instructions = event.optJSONObject("session", new JSONObject()).optString("instructions", "");
                log("<- " + s.id + " session.update instructions=" + instructions.length() + " chars");
                s.kvCacheLength += instructions.length() - s.instructions.length();
                s.instructions = instructions;
                break;
            }
            case "input_audio_buffer.append":
                onAppend(conn, s, event);
                break;
            case "session.close":
                log("<- " + s.id + " session.close");
                closeSession(conn, "stopped");
                break;
            default:
                log("<- " + s.id + " " + type + " (" + message.length() + " chars, ignored)");
        }
    }

    private void onAppend(WebSocket conn, Session s, JSONObject event) {
        float[] audio = decodeFloat32(event.optString("audio", ""));
        JSONArray frames = event.optJSONArray("video_frames");
        int frameCount = frames == null ? 0 : frames.length();
        long frameBytes = 0;
        for (int i = 0; i < frameCount; i++) frameBytes += Base64.getDecoder().decode(frames.getString(i)).length;
        boolean forceListen = event.optBoolean("force_listen", false);
        double level = rms(audio);
        log(String.format(Locale.ROOT, "<- %s input_audio_buffer.append audio=%d samples level=%.3f frames=%d (%d bytes)%s",
                s.id, audio.length, level, frameCount, frameBytes, forceListen ? " force_listen" : ""));
        if (!s.admitted || s.closed) return;

        s.kvCacheLength += audio.length * KV_PER_SECOND / INPUT_RATE + frameCount * KV_PER_FRAME;
        if (level > QUIET_LEVEL || forceListen) {
            // 用户在说话
            s.speech.add(audio);
            s.levelSum += level;
            s.frames += frameCount;
            s.frameBytes += frameBytes;
            send(conn, new JSONObject().put("type", "response.listen").put("kv_cache_length", s.kvCacheLength));
        } else if (!s.speech.isEmpty()) {
            // 说完后的第一个安静秒：回答这一轮
            answer(conn, s);
        }
        if (s.kvCacheLength > MAX_KV_CACHE) closeSession(conn, "context_full");
    }

    private void answer(WebSocket conn, Session s) {
        int inSamples = 0;
        for (float[] part : s.speech) inSamples += part.length;
        float[] speech = new float[inSamples];
        int at = 0;
        for (float[] part : s.speech) {
            System.arraycopy(part, 0, speech, at, part.length);
            at += part.length;
        }
        String text = String.format(Locale.ROOT, "听到你说了 %.1f 秒，平均音量 %.3f",
                inSamples / (double) INPUT_RATE, s.levelSum / s.speech.size());
        if (s.frames > 0) text += String.format(Locale.ROOT, "，看到 %d 帧画面（共 %d 字节）", s.frames, s.frameBytes);
        s.kvCacheLength += text.length();

        float[] out = resample(speech, INPUT_RATE, OUTPUT_RATE);
        for (int start = 0; start < out.length; start += DELTA_SAMPLES) {
            int end = Math.min(out.length, start + DELTA_SAMPLES);
            JSONObject delta = new JSONObject().put("type", "response.output_audio.delta")
                    .put("audio", encodeFloat32(out, start, end))
                    .put("kv_cache_length", s.kvCacheLength);
            if (start == 0) delta.put("text", text);
            if (end == out.length) delta.put("end_of_turn", true);
            send(conn, delta);
        }
        s.speech = new ArrayList<>();
        s.levelSum = 0;
        s.frames = 0;
        s.frameBytes = 0;
    }

    // ==================== 音频 ====================

    private static float[] decodeFloat32(String base64) {
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[in.remaining() / 4];
        for (int i = 0; i < out.length; i++) out[i] = in.getFloat();
        return out;
    }

    private static String encodeFloat32(float[] samples, int from, int to) {
        ByteBuffer out = ByteBuffer.allocate((to - from) * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = from; i < to; i++) out.putFloat(samples[i]);
        return Base64.getEncoder().encodeToString(out.array());
    }

    private static double rms(float[] samples) {
        double sum = 0;
        for (float f : samples) sum += f * f;
        return samples.length == 0 ? 0 : Math.sqrt(sum / samples.length);
    }

    /** Linear interpolation from one rate to another. */
    private static float[] resample(float[] in, int fromRate, int toRate) {
        float[] out = new float[(int) ((long) in.length * toRate / fromRate)];
        for (int j = 0; j < out.length; j++) {
            double pos = j * (double) fromRate / toRate;
            int i = (int) pos;
            double frac = pos - i;
            float next = i + 1 < in.length ? in[i + 1] : in[i];
            out[j] = (float) (in[i] * (1 - frac) + next * frac);
        }
        return out;
    }

    // ==================== 发送与日志 ====================

    private void send(WebSocket conn, JSONObject event) {
        if (!conn.isOpen()) return;
        StringBuilder sizes = new StringBuilder();
        for (String key : event.keySet()) {
            if (key.equals("type")) continue;
            Object v = event.get(key);
            if (key.equals("audio")) v = (((String) v).length() * 3 / 4 / 4) + " samples";
            else if (key.equals("text")) v = ((String) v).length() + " chars";
            else if (v instanceof JSONObject) v = "{…}";
            sizes.append(' ').append(key).append('=').append(v);
        }
        Session s = conn.getAttachment();
        log("-> " + (s != null ? s.id : conn.getRemoteSocketAddress()) + " " + event.getString("type") + sizes);
        conn.send(event.toString());
    }

    private static void log(String line) {
        System.out.println(line);
    }
}
