/*
 * Streams server audio to the speaker. init builds and starts a 24 kHz mono 16-bit AudioTrack in
 * stream mode. addFloat32Base64 turns each base64 float32 chunk into 16-bit PCM through
 * PCMConverter and writes it with a blocking call. cancel discards queued audio but leaves the
 * track playing, and destroy stops and releases it. init must run first, and destroyed is never
 * reset, so once destroy has run every later write is silently dropped.
 */
package com.draronor.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * PCM 音频流式播放
 *
 * 说明: DraroNor-o 服务端发送 Float32Array base64 编码的 PCM 数据，
 *       采样率 24000 Hz，单声道。播放器接收后转换为 Int16 PCM
 *       逐段写入 AudioTrack 以实现流式播放。
 */
public class PCMAudioPlayer {
    private static final String TAG = "PCMAudioPlayer";

    private static final int SAMPLE_RATE = Constants.OUTPUT_SAMPLE_RATE;     // 24000 Hz
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private AudioTrack audioTrack;
    /**
     * isPlaying becomes true only after play() succeeds in init; both flags are volatile so a
     * destroy on one thread is seen by a writer on another.
     */
    private volatile boolean isPlaying = false;
    private volatile boolean destroyed = false;

    public PCMAudioPlayer() {
    }

    /**
     * 初始化并启动播放
     */
    public void init() {
        try {
            // 1 秒的缓冲: 24000 samples/s * 1s * 2 bytes = 48000 bytes
            int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            // At least one second of audio, 24000 samples × 2 bytes = 48000, and more if the
            // platform minimum is larger; a negative error code from getMinBufferSize is also
            // discarded by max.
            int bufferSize = Math.max(minBuf, 48000);

            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(CHANNEL_CONFIG)
                            .setEncoding(AUDIO_FORMAT)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();

            audioTrack.play();  // 立即开始播放以建立管线
            isPlaying = true;

            Log.d(TAG, "初始化完成 rate=" + SAMPLE_RATE + " buf=" + bufferSize);
        } catch (Exception e) {
            // Any failure leaves isPlaying false, so later addFloat32Base64 calls return early
            // instead of throwing.
            Log.e(TAG, "初始化失败", e);
        }
    }

    /**
     * 添加音频数据 (Base64 Float32Array → PCM Int16 → 播放)
     * 直接写入 AudioTrack，由 AudioTrack 内部缓冲并流式播放
     * @param base64Float32 服务端发来的 base64 编码音频数据
     */
    public void addFloat32Base64(String base64Float32) {
        // Drops data before init, after a failed init, and after destroy.
        if (!isPlaying || audioTrack == null || destroyed) return;

        try {
            // Float32Array base64 → Int16 PCM bytes
            byte[] int16Pcm = PCMConverter.base64Float32ToInt16Pcm(base64Float32);
            // An empty payload decodes to zero bytes and is skipped, so write is never called with
            // length 0.
            if (int16Pcm.length == 0) return;

            // 直接写入 AudioTrack (MODE_STREAM, 内部缓冲 1 秒)
            // write() 是阻塞调用，当缓冲区满时会阻塞直到有空间
            // 这实现了背压: 避免推送太快导致内存累积
            int written = audioTrack.write(int16Pcm, 0, int16Pcm.length);
            // A negative return is an AudioTrack error code; it is only logged and that chunk is
            // lost.
            if (written < 0) {
                Log.e(TAG, "写入错误: " + written);
            }
        } catch (Exception e) {
            Log.e(TAG, "addFloat32Base64 失败", e);
        }
    }

    /**
     * 取消/中断播放
     * 停止播放并丢弃所有待播放数据
     */
    public void cancel() {
        if (audioTrack != null) {
            try {
                // Pause comes first because AudioTrack discards queued data on flush only when
                // stopped or paused; play then restarts the track so later chunks still sound.
                audioTrack.pause();
                audioTrack.flush();  // 丢弃所有待播放数据
                // 重新开始以接收后续数据
                audioTrack.play();
            } catch (Exception e) {
                Log.e(TAG, "cancel 失败", e);
            }
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Unlike destroy, this keeps the track alive and ready for more data.
        cancel();
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // Flags are set before release so addFloat32Base64 calls made from here on return early.
        destroyed = true;
        isPlaying = false;

        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                // 已释放
            }
            // With the field null, later cancel and destroy calls skip the track entirely.
            audioTrack = null;
        }

        Log.d(TAG, "已销毁");
    }
}
