/*
 * Shared constants for the whole app. They cover the realtime endpoint default, the preference
 * keys and their fallback values, and the audio capture and playback formats. They also set the
 * video frame size and quality, the per-mode session limits, the selectable modes with their
 * labels, and the status strings.
 */
package com.draronor.app;

public class Constants {
    // ===== API 端点 (固定) =====
    public static final String DEFAULT_BASE_URL = "wss://realtime-api.example/v1/realtime";

    // ===== SharedPreferences Keys =====
    public static final String PREFS_NAME = "draronor_prefs";
    /**
     * Keys inside the PREFS_NAME preferences file; DEFAULT_MODE and DEFAULT_INSTRUCTIONS are the
     * matching fallback values for the mode and instructions keys.
     */
    public static final String PREF_MODE = "mode";
    public static final String PREF_USE_FRONT_CAMERA = "useFrontCamera";
    public static final String PREF_BASE_URL = "baseUrl";
    public static final String PREF_INSTRUCTIONS = "instructions";

    // ===== 默认值 =====
    public static final String DEFAULT_MODE = "audio";
    public static final String DEFAULT_INSTRUCTIONS =
            "你是一个友好的中文助手，请用简洁自然的方式回答问题。";

    // ===== 音频参数 =====
    public static final int INPUT_SAMPLE_RATE = 16000;
    /**
     * PCMAudioPlayer plays at this rate, while PCMAudioRecorder captures at INPUT_SAMPLE_RATE, so
     * sent and received audio use different rates.
     */
    public static final int OUTPUT_SAMPLE_RATE = 24000;
    public static final int INPUT_CHANNELS = 1;   // 单声道
    public static final int AUDIO_CHUNK_SAMPLES = 16000; // 1秒 @ 16kHz
    public static final int MIN_AUDIO_SAMPLES = 4000;    // 最短 250ms @ 16kHz (4000 个采样点)

    // ===== 视频参数 =====
    public static final int VIDEO_FRAME_WIDTH = 320;
    public static final int VIDEO_FRAME_HEIGHT = 240;  // 默认分辨率 320x240
    public static final int VIDEO_JPEG_QUALITY = 70;

    // ===== KV Cache 上限 =====
    public static final int MAX_KV_CACHE = 8192;

    // ===== Session 限制 =====
    public static final int AUDIO_SESSION_TIMEOUT = 600; // 秒 = 10分钟
    public static final int VIDEO_SESSION_TIMEOUT = 300; // 秒 = 5分钟

    // ===== 模式选择固定列表 =====
    public static final String[] MODES = {"audio", "video"};
    /**
     * Parallel to MODES by index: entry 0 labels "audio" and entry 1 labels "video". The minutes
     * shown match AUDIO_SESSION_TIMEOUT (600 s = 10 min) and VIDEO_SESSION_TIMEOUT (300 s = 5
     * min). Keep both arrays and those numbers in step when a mode is added or changed.
     */
    public static final String[] MODE_DISPLAY_NAMES = {
        "音频双工 (mode=audio, 10分钟)",
        "视频双工 (mode=video, 5分钟)"
    };

    // ===== 状态 =====
    public static final String STATUS_IDLE = "idle";
    /**
     * Status values are distinct lowercase strings, so any two can be told apart by string
     * equality.
     */
    public static final String STATUS_CONNECTING = "connecting";
    public static final String STATUS_CONNECTED = "connected";
    public static final String STATUS_LISTENING = "listening";
    public static final String STATUS_SPEAKING = "speaking";
    public static final String STATUS_QUEUED = "queued";
    public static final String STATUS_ERROR = "error";

    // ===== 权限请求码 =====
    public static final int REQUEST_PERMISSIONS_CODE = 1001;
}
