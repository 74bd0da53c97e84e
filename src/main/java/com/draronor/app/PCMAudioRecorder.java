/*
 * Captures microphone audio at 16 kHz mono 16-bit on its own thread and hands it to a listener one
 * second at a time. start sizes and opens an AudioRecord, then launches recordLoop. The loop reads
 * 250 ms chunks of 8000 bytes and packs them into a 32000-byte buffer. Each time the buffer fills,
 * PCMConverter turns it into base64 float32 and onChunkReady is called. stop clears isRecording,
 * waits up to 500 ms for the loop, then stops and releases the recorder; a partly filled second is
 * dropped.
 */
package com.draronor.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * PCM 音频录制
 *
 * 说明: AudioRecord 每次读取约 250ms 的数据并分段，
 *       每积累 1 秒后编码为 base64 Float32Array 推送。
 */
public class PCMAudioRecorder {
    private static final String TAG = "PCMAudioRecorder";

    private static final int SAMPLE_RATE = Constants.INPUT_SAMPLE_RATE;     // 16000 Hz
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16-bit PCM

    // 250ms 音频的字节数: 16000 samples/s * 0.25s * 2 bytes = 8000 bytes
    private static final int CHUNK_SIZE_MS = 250;
    private static final int CHUNK_BYTES = (SAMPLE_RATE * CHUNK_SIZE_MS / 1000) * 2;

    // 250ms 音频的采样点数
    private static final int CHUNK_SAMPLES = SAMPLE_RATE * CHUNK_SIZE_MS / 1000;
    // 1 秒音频 (4 chunks)
    private static final int ONE_SECOND_BYTES = SAMPLE_RATE * 2; // 16000 * 2bytes * 1s = 32000 bytes

    private AudioRecord audioRecord;
    /**
     * Volatile so a stop on the caller's thread is seen by recordLoop, which checks it before each
     * read.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread;
    /**
     * A null listener still records and encodes each second, but the result is discarded.
     */
    private OnAudioChunkListener chunkListener;

    /**
     * Called on the recording thread, and a slow callback delays the next read.
     */
    public interface OnAudioChunkListener {
        /**
         * 当累积 1 秒音频后回调
         * @param base64Float32 Float32Array → base64 编码的 PCM 数据
         */
        void onChunkReady(String base64Float32);
    }

    public PCMAudioRecorder(OnAudioChunkListener listener) {
        this.chunkListener = listener;
    }

    /**
     * 开始录音
     */
    public boolean start() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // Both error codes are negative; any other value is the platform's minimum size in bytes.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "无法获取缓冲区大小");
            return false;
        }

        // 使用较大的内部缓冲以避免欠运行
        int recordBufferSize = Math.max(bufferSize, CHUNK_BYTES * 8);

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    recordBufferSize);

            // A constructed AudioRecord can still fail to initialize; it is released here so the
            // native resource is not held.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 未初始化");
                audioRecord.release();
                audioRecord = null;
                return false;
            }

            // Set before the thread starts so the first loop check passes.
            isRecording = true;
            audioRecord.startRecording();

            recordThread = new Thread(this::recordLoop, "AudioRecordThread");
            recordThread.start();

            Log.d(TAG, "录音已开始 (16kHz, 250ms chunks → 1s append)");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "录音启动失败", e);
            return false;
        }
    }

    /**
     * 录音循环: 读取 250ms 数据分段到 1 秒缓冲后编码推送
     */
    private void recordLoop() {
        // Both buffers are allocated once per run and reused; the listener receives a new base64
        // string, never the buffer itself.
        byte[] chunk = new byte[CHUNK_BYTES]; // 250ms
        byte[] oneSecondBuffer = new byte[ONE_SECOND_BYTES]; // 1 秒累积缓冲
        int bufferOffset = 0;

        // read blocks until data is available, so the loop is paced by real-time capture.
        while (isRecording && audioRecord != null) {
            int bytesRead = audioRecord.read(chunk, 0, chunk.length);

            // Zero or negative results (error codes) are ignored and the loop reads again.
            if (bytesRead > 0) {
                // 将 250ms 数据追加到累积缓冲
                int remaining = ONE_SECOND_BYTES - bufferOffset;
                // With full 8000-byte reads, exactly four fill the second and toCopy equals
                // bytesRead; a read of another size can straddle the boundary.
                int toCopy = Math.min(bytesRead, remaining);

                System.arraycopy(chunk, 0, oneSecondBuffer, bufferOffset, toCopy);
                bufferOffset += toCopy;

                // 累积够 1 秒后编码推送
                if (bufferOffset >= ONE_SECOND_BYTES) {
                    String base64Float32 = PCMConverter.int16PcmToBase64Float32(oneSecondBuffer);

                    if (chunkListener != null) {
                        chunkListener.onChunkReady(base64Float32);
                    }

                    // 重置累积缓冲；跨过 1 秒边界的剩余数据属于下一秒
                    bufferOffset = bytesRead - toCopy;
                    // Example: offset 30000 and an 8000-byte read copy 2000 bytes to fill the
                    // second; the other 6000 move to the front, leaving offset 6000.
                    System.arraycopy(chunk, toCopy, oneSecondBuffer, 0, bufferOffset);
                }
            }
        }
    }

    /**
     * 停止录音
     */
    public void stop() {
        isRecording = false;

        if (recordThread != null) {
            try {
                // Bounded wait for recordLoop to finish its current read and see the cleared flag.
                recordThread.join(500);
            } catch (InterruptedException e) {
                // 忽略
            }
            recordThread = null;
        }

        // Released after the join so the loop has normally stopped reading; nulling the field also
        // fails the loop's condition.
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                // 已释放
            }
            audioRecord = null;
        }

        Log.d(TAG, "录音已停止");
    }

    /**
     * True from just before recording starts until stop is called.
     */
    public boolean isRecording() {
        return isRecording;
    }
}
