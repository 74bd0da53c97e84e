package com.draronor.app;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM 编解码工具类
 * 支持 Int16 ↔ Float32 转换、Base64 编解码
 *
 * 音频格式说明:
 * - 收发数据: Float32Array (base64 编码), little-endian
 * - 本地录音/播放: 16-bit PCM, little-endian
 */
public class PCMConverter {
    private static final String TAG = "PCMConverter";

    /**
     * 16-bit PCM bytes (Int16Array) → Float32Array
     * 录音数据为 16-bit little-endian PCM
     */
    public static byte[] int16ToFloat32(byte[] int16Data) {
        // An odd trailing byte is ignored.
        int samples = int16Data.length / 2;
        ByteBuffer inBuf = ByteBuffer.wrap(int16Data).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer outBuf = ByteBuffer.allocate(samples * 4).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < samples; i++) {
            short s = inBuf.getShort();
            // Dividing by 32768 maps −32768..32767 onto [−1.0, 1.0).
            float f = s / 32768.0f;
            outBuf.putFloat(f);
        }
        return outBuf.array();
    }

    /**
     * Float32Array → 16-bit PCM bytes (Int16Array)
     * 用于将服务端返回的 Float32 音频转换为 16bit PCM 再播放
     */
    public static byte[] float32ToInt16(byte[] float32Data) {
        // Trailing bytes short of a full 4-byte float are ignored.
        int samples = float32Data.length / 4;
        ByteBuffer inBuf = ByteBuffer.wrap(float32Data).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer outBuf = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < samples; i++) {
            float f = inBuf.getFloat();
            // Clamping keeps values beyond ±1.0 from wrapping when cast; NaN passes through and
            // becomes 0.
            f = Math.max(-1.0f, Math.min(1.0f, f)); // clamp
            // 32767 keeps +1.0 in range: 1.0 → 32767, −1.0 → −32767.
            short s = (short)(f * 32767.0f);
            outBuf.putShort(s);
        }
        return outBuf.array();
    }

    /**
     * 将 16-bit PCM bytes 编码为 base64 Float32Array 字符串
     */
    public static String int16PcmToBase64Float32(byte[] int16Pcm) {
        byte[] float32Data = int16ToFloat32(int16Pcm);
        return Base64.encodeToString(float32Data, Base64.NO_WRAP);
    }

    /**
     * 将 base64 Float32Array 字符串解码为 16-bit PCM bytes
     */
    public static byte[] base64Float32ToInt16Pcm(String base64Float32) {
        // Malformed base64 throws IllegalArgumentException; the player's catch logs it and drops
        // the chunk.
        byte[] float32Data = Base64.decode(base64Float32, Base64.NO_WRAP);
        if (float32Data.length == 0) return new byte[0];
        return float32ToInt16(float32Data);
    }
}
