/*
 * Runs a realtime voice or video call screen. Pressing the main button checks permissions, then
 * creates a PCMAudioPlayer, starts the camera in video mode, and opens a RealtimeAPI connection.
 * Once connected, a PCMAudioRecorder streams microphone chunks, plus the latest camera frame in
 * video mode, to the connection. Server events come back through handleEvent, which queues the
 * session, shows the AI transcript, plays audio and turns finished turns into chat messages. Close
 * events lead either to stopCall, which tears everything down, or to tryReconnect. The
 * currentStatus string is shared by all of these paths and decides which buttons work and whether
 * a drop triggers a reconnect.
 */
package com.draronor.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    // UI 组件
    private View statusDot;
    private TextView statusLabel;
    private TextView aiBubble;
    private View recordingIndicator;
    private RecyclerView messageList;
    private FrameLayout btnMainCall;
    private View mainIconStart;
    private View mainIconStop;
    private TextView btnMainText;
    private TextView btnSettingsHeader;
    private View btnSettingsBottom;
    private View btnInterrupt;
    private TextView kvCacheLabel;
    private LinearLayout queueOverlay;
    private TextView queueLabel;
    private ProgressBar queueProgress;
    private TextureView cameraPreview;
    private TextView voiceIcon;
    private TextView voiceStatusText;
    private View btnFlipCamera;

    // 状态
    private String currentStatus = "idle";
    /**
     * This is the same list instance that messageAdapter renders, so a change shows up after
     * notifyDataSetChanged; addMessage keeps it at 50 items at most.
     */
    private List<MessageItem> messages = new ArrayList<>();
    /**
     * Holds the AI text of the turn in progress, built from delta chunks. It moves into messages
     * on end_of_turn, or when a listen event arrives while the bubble is visible.
     */
    private String currentTranscript = "";
    /**
     * Holds either "audio" or "video" as saved in prefs. It is re-read in onResume, startCall and
     * startCallInternal, so a mode changed in settings applies to the next call.
     */
    private String currentMode = "audio";
    /**
     * Persisted under "useFrontCamera" and handed to VideoFrameCapture each time capture starts;
     * flipping only takes effect on the next start.
     */
    private boolean useFrontCamera = true;

    // 核心组件
    private RealtimeAPI api;
    /**
     * At most one recorder is live; startRecording stops the old one before it creates a new one,
     * and stopRecording nulls it.
     */
    private PCMAudioRecorder audioRecorder;
    private PCMAudioPlayer audioPlayer;
    private VideoFrameCapture videoFrameCapture;

    // 计时器
    private Timer callTimer;
    /**
     * Epoch millis of the last startCallTimer call; the timer task subtracts it from the current
     * time each second.
     */
    private long callStartTime = 0;
    /**
     * Bound to the main looper, so a scheduled reconnect runs on the UI thread and stopCall can
     * cancel it with removeCallbacks.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a retry is waiting; tryReconnect returns early when it is set, so two
     * retries are never stacked.
     */
    private Runnable reconnectRunnable;
    /**
     * A single animator for the status dot; starting a pulse always cancels this one first.
     */
    private ObjectAnimator pulseAnimator;

    // 消息适配器
    private MessageAdapter messageAdapter;

    // 标记：是否已发送 session.update
    private boolean sessionUpdateSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the listeners and the adapter are set up, because both use the
        // fields that initViews fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        setupClickListeners();

        // 初始化消息列表
        messageAdapter = new MessageAdapter(messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Lays items out from the bottom, so a short history sits next to the controls, as in a
        // chat.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the recorder, camera, player, socket and any pending retry, so none of them
        // outlive the activity.
        stopCall(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns, for example after SettingsActivity, so the flip
        // button matches the saved mode before any call.
        SharedPreferences prefs = getPrefs();
        currentMode = prefs.getString("mode", "audio");
        useFrontCamera = prefs.getBoolean("useFrontCamera", true);
        updateFlipCameraVisibility();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code that startCall uses is handled. The call proceeds only when every
        // requested permission came back granted.
        if (requestCode == Constants.REQUEST_PERMISSIONS_CODE) {
            // An empty results array is a cancelled request, and the call does not start.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                startCallInternal();
            } else {
                Toast.makeText(this, "需要相关权限才能通话", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ends by applying the idle status, so the dot, the main button and the labels start in the
     * ready state.
     */
    private void initViews() {
        statusDot = findViewById(R.id.status_dot);
        statusLabel = findViewById(R.id.status_label);
        aiBubble = findViewById(R.id.ai_bubble);
        recordingIndicator = findViewById(R.id.recording_indicator);
        messageList = findViewById(R.id.message_list);
        btnMainCall = findViewById(R.id.btn_main_call);
        mainIconStart = findViewById(R.id.main_icon_start);
        mainIconStop = findViewById(R.id.main_icon_stop);
        btnMainText = findViewById(R.id.btn_main_text);
        btnSettingsHeader = findViewById(R.id.btn_settings_header);
        btnSettingsBottom = findViewById(R.id.btn_settings_bottom);
        btnInterrupt = findViewById(R.id.btn_interrupt);
        kvCacheLabel = findViewById(R.id.kv_cache_label);
        queueOverlay = findViewById(R.id.queue_overlay);
        queueLabel = findViewById(R.id.queue_label);
        queueProgress = findViewById(R.id.queue_progress);
        cameraPreview = findViewById(R.id.camera_preview);
        voiceIcon = findViewById(R.id.voice_icon);
        voiceStatusText = findViewById(R.id.voice_status_text);
        btnFlipCamera = findViewById(R.id.btn_flip_camera);

        updateStatusUI("idle", getString(R.string.ready));
    }

    private void setupClickListeners() {
        // 设置按钮（头部）
        btnSettingsHeader.setOnClickListener(v -> openSettings());

        // 设置按钮（底部）
        btnSettingsBottom.setOnClickListener(v -> {
            // Settings open only when idle; error counts as busy here, unlike on the main button.
            if (!"idle".equals(currentStatus)) {
                showAlertDialog(getString(R.string.stop_before_settings));
                return;
            }
            openSettings();
        });

        // 主通话按钮
        btnMainCall.setOnClickListener(v -> {
            // Error counts as stopped, so a press after a failure starts a fresh call instead of
            // asking to stop. Any pending retry then does nothing, because it runs only while the
            // status is still error.
            if ("idle".equals(currentStatus) || "error".equals(currentStatus)) {
                startCall();
            } else {
                confirmStopCall();
            }
        });

        // 打断按钮
        btnInterrupt.setOnClickListener(v -> {
            // Only local playback is cancelled; nothing is sent to the server from this button.
            if (api != null && api.isConnected()) {
                Log.d(TAG, "用户打断AI");
                if (audioPlayer != null) {
                    audioPlayer.cancel();
                }
            }
        });

        // 视角切换按钮 — 仅在空闲状态允许
        btnFlipCamera.setOnClickListener(v -> {
            // The flip is allowed only outside a call. The choice is saved at once, so onResume
            // and the next startCameraCapture pick it up.
            if ("idle".equals(currentStatus) || "error".equals(currentStatus)) {
                useFrontCamera = !useFrontCamera;
                getPrefs().edit().putBoolean("useFrontCamera", useFrontCamera).apply();
                Toast.makeText(this, useFrontCamera ? R.string.camera_switched_front : R.string.camera_switched_back, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.camera_cannot_flip_in_call, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ==================== 通话控制 ====================

    private void startCall() {
        // The mode is refreshed before checkPermissions, because that check reads currentMode to
        // decide whether the camera is needed.
        currentMode = getPrefs().getString("mode", "audio");

        // 权限检查
        if (!checkPermissions()) {
            // The microphone is always requested; the camera is added only in video mode,
            // mirroring checkPermissions.
            List<String> permissionsNeeded = new ArrayList<>();
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            if ("video".equals(currentMode)) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }
            // The answer arrives in onRequestPermissionsResult, which calls startCallInternal on
            // success.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), Constants.REQUEST_PERMISSIONS_CODE);
            return;
        }

        startCallInternal();
    }

    /**
     * Resets the UI and per-call state, builds a fresh player, starts or stops the camera for the
     * mode, and opens a new connection. Any exception on this path leaves the status at error, so
     * the main button can start again.
     */
    private void startCallInternal() {
        try {
            updateStatusUI("connecting", getString(R.string.connecting));
            // The previous conversation is dropped at the start of every call.
            messages.clear();
            messageAdapter.notifyDataSetChanged();
            currentTranscript = "";
            // Cleared so that the first session.queue_done on this connection sends
            // session.update.
            sessionUpdateSent = false;

            // 初始化播放器
            // A player left by an earlier attempt is released first.
            if (audioPlayer != null) audioPlayer.destroy();
            audioPlayer = new PCMAudioPlayer();
            audioPlayer.init();

            SharedPreferences prefs = getPrefs();
            String baseUrl = prefs.getString("baseUrl", Constants.DEFAULT_BASE_URL);
            String mode = prefs.getString("mode", "audio");
            // This default prompt is used only when no instructions were saved.
            String instructions = prefs.getString("instructions", "你是一个友好的中文助手，请用简洁自然的方式回答问题。");

            currentMode = mode;

            // 视频模式：启动摄像头
            boolean isVideoMode = "video".equals(mode);
            // The camera starts before the socket connects, so a frame may already exist when the
            // recorder starts in onConnected. Until then, a null frame is passed along.
            if (isVideoMode) {
                startCameraCapture();
            } else {
                stopCameraCapture();
            }

            // 更新 UI 模式显示
            updateVisualizationMode(isVideoMode);

            // 创建 API 并连接
            // A connection that an error left open is closed first, so it delivers no more events.
            if (api != null) api.close();
            // A new connection object is built for each call, using the mode, base URL and
            // instructions read from prefs just above.
            api = new RealtimeAPI(mode, baseUrl, instructions);
            api.setEventListener(new RealtimeAPI.EventListener() {
                @Override
                public void onEvent(JSONObject event) {
                    // handleEvent routes all of its view work through runOnUiThread, whichever
                    // thread delivers the event.
                    handleEvent(event);
                }

                @Override
                public void onConnected() {
                    // Recording and the call timer begin only once the socket reports connected,
                    // never while still connecting or queued.
                    runOnUiThread(() -> {
                        updateStatusUI("connected", getString(R.string.connected));
                        startCallTimer();
                        startRecording();
                    });
                }

                @Override
                public void onDisconnected(int code, String reason) {}

                @Override
                public void onError(String error) {}
            });
            // The result is not returned here; success comes through onConnected, and failures
            // arrive as socket_error or closed events in handleEvent.
            api.connect();
        } catch (Exception e) {
            Log.e(TAG, "通话失败", e);
            updateStatusUI("error", getString(R.string.connection_failed));
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting the status to idle first matters: handleEvent's "closed" branch and tryReconnect
     * both do nothing when idle, so closing the socket below cannot trigger a reconnect.
     */
    private void stopCall(boolean silent) {
        currentStatus = "idle";
        stopCallTimer();
        stopRecording();
        stopCameraCapture();

        // A retry that is waiting would otherwise reopen the old connection after the user has
        // stopped.
        if (reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }

        if (audioPlayer != null) {
            audioPlayer.destroy();
            audioPlayer = null;
        }

        if (api != null) {
            api.close();
            api = null;
        }

        currentTranscript = "";
        sessionUpdateSent = false;
        clearPulseAnimation(statusDot);

        // The view reset is posted to the UI thread, and a failure there is only logged, so the
        // teardown above always completes.
        runOnUiThread(() -> {
            try {
                updateStatusUI("idle", getString(R.string.ready));
                aiBubble.setVisibility(View.GONE);
                btnMainText.setText(R.string.start_call);
                kvCacheLabel.setVisibility(View.GONE);
                queueOverlay.setVisibility(View.GONE);
                btnInterrupt.setVisibility(View.GONE);
                updateVisualizationMode(false);
            } catch (Exception e) {
                Log.e(TAG, "UI 更新异常", e);
            }
        });
    }

    /**
     * Asks the server to close if still connected, then runs stopCall, and with it api.close(),
     * 300 ms later instead of at once. A later session.closed with reason "stopped" returns
     * without a second teardown.
     */
    private void confirmStopCall() {
        if (api != null && api.isConnected()) {
            api.sendClose();
        }
        // 延迟关闭
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            stopCall(false);
            Toast.makeText(this, R.string.call_ended, Toast.LENGTH_SHORT).show();
        }, 300);
    }

    // ==================== 摄像头 ====================

    private void startCameraCapture() {
        // Any earlier capture is stopped before a new one replaces it, so only one instance holds
        // the camera.
        if (videoFrameCapture != null) videoFrameCapture.stop();
        videoFrameCapture = new VideoFrameCapture(cameraPreview);
        videoFrameCapture.setUseFrontCamera(useFrontCamera);
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // If the TextureView surface already exists, the camera opens now; otherwise opening waits
        // for onSurfaceTextureAvailable. Either way, a failure only logs and shows a toast.
        if (cameraPreview.isAvailable()) {
            if (!videoFrameCapture.start(cameraManager)) {
                Log.e(TAG, "摄像头启动失败");
                runOnUiThread(() -> Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_SHORT).show());
            }
        } else {
            cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (!videoFrameCapture.start(cameraManager)) {
                        Log.e(TAG, "摄像头启动失败");
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.camera_open_failed, Toast.LENGTH_SHORT).show());
                    }
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                // Returning true lets the TextureView release the SurfaceTexture itself when it is
                // destroyed.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });
        }
    }

    private void stopCameraCapture() {
        if (videoFrameCapture != null) {
            videoFrameCapture.stop();
            videoFrameCapture = null;
        }
    }

    // ==================== UI 更新 ====================

    private void updateVisualizationMode(boolean isVideoMode) {
        // Video mode shows the camera preview; audio mode shows the voice icon and its status text
        // instead.
        if (cameraPreview != null) cameraPreview.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        if (voiceIcon != null) voiceIcon.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
        if (voiceStatusText != null) voiceStatusText.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
        updateFlipCameraVisibility();
    }

    /** 摄像头翻转按钮仅在视频模式 + 空闲状态下可用 */
    private void updateFlipCameraVisibility() {
        if (btnFlipCamera == null) return;
        // The button is shown only in video mode, and during a call it stays visible but is
        // disabled and dimmed to 40% opacity.
        boolean isVideoMode = "video".equals(currentMode);
        boolean isIdle = "idle".equals(currentStatus) || "error".equals(currentStatus);
        boolean isInCall = !isIdle;

        btnFlipCamera.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        btnFlipCamera.setEnabled(!isInCall);
        btnFlipCamera.setAlpha(isInCall ? 0.4f : 1.0f);
    }

    private void handleEvent(JSONObject event) {
        try {
            // optString yields "" when the type is missing, which matches no case, so such events
            // are ignored.
            String type = event.optString("type");

            switch (type) {
                case "session.created":
                    break;

                // A missing position shows as -1 and a missing wait as 0. %.0f rounds the wait, so
                // 12.6 shows as 13 seconds.
                case "session.queued": {
                    int position = event.optInt("position", -1);
                    double waitS = event.optDouble("estimated_wait_s", 0);
                    runOnUiThread(() -> {
                        updateStatusUI("queued", getString(R.string.queued));
                        queueOverlay.setVisibility(View.VISIBLE);
                        queueLabel.setText(String.format(Locale.getDefault(), "排队位置: %d，预计等待 %.0f 秒", position, waitS));
                    });
                    break;
                }

                case "session.queue_update": {
                    int pos = event.optInt("position", -1);
                    double wait = event.optDouble("estimated_wait_s", 0);
                    runOnUiThread(() -> queueLabel.setText(String.format(Locale.getDefault(), "排队位置: %d，预计等待 %.0f 秒", pos, wait)));
                    break;
                }

                // The guard sends session.update at most once per connection, even if queue_done
                // repeats; reconnects set the flag in onConnected instead.
                case "session.queue_done":
                    if (!sessionUpdateSent && api != null) {
                        sessionUpdateSent = true;
                        api.sendSessionUpdate();
                        runOnUiThread(() -> {
                            queueOverlay.setVisibility(View.GONE);
                            updateStatusUI("connecting", "初始化会话…");
                        });
                    }
                    break;

                case "response.output_audio.delta": {
                    // Any of these fields may be absent; the defaults make that part of the
                    // handling a no-op, and kvLen falls back to 0.
                    String text = event.optString("text", "");
                    String audio = event.optString("audio", "");
                    boolean endOfTurn = event.optBoolean("end_of_turn", false);
                    int kvLen = event.optInt("kv_cache_length", 0);

                    // 处理文字 delta：后端每个chunk携带text字段
                    // currentTranscript is read and written on the UI thread only, as in listen.
                    if (!text.isEmpty()) {
                        runOnUiThread(() -> {
                            currentTranscript += text;
                            aiBubble.setVisibility(View.VISIBLE);
                            aiBubble.setText(currentTranscript);
                        });
                    }

                    // 播放音频
                    if (!audio.isEmpty() && audioPlayer != null) {
                        audioPlayer.addFloat32Base64(audio);
                    }

                    // Every chunk sets the speaking status, even one that carries only text and no
                    // audio.
                    runOnUiThread(() -> {
                        updateStatusUI("speaking", "");
                        updateKvCache(kvLen);
                    });

                    // end_of_turn：该轮对话生成结束，将文字转为消息
                    if (endOfTurn) {
                        runOnUiThread(() -> {
                            if (!currentTranscript.trim().isEmpty()) {
                                addMessage("ai", currentTranscript.trim());
                            }
                            currentTranscript = "";
                            aiBubble.setVisibility(View.GONE);
                        });
                    }
                    break;
                }

                case "response.listen": {
                    int kv = event.optInt("kv_cache_length", 0);
                    // Playback stops at once, because listen means the server has moved to hearing
                    // the user.
                    if (audioPlayer != null) audioPlayer.cancel();
                    runOnUiThread(() -> {
                        updateStatusUI("listening", getString(R.string.listening));
                        updateKvCache(kv);
                        // listen 到来说明用户说话了，把之前的文字作为AI消息
                        if (aiBubble.getVisibility() == View.VISIBLE && !currentTranscript.trim().isEmpty()) {
                            addMessage("ai", currentTranscript.trim());
                            currentTranscript = "";
                            aiBubble.setVisibility(View.GONE);
                        }
                    });
                    break;
                }

                case "session.closed": {
                    String reason = event.optString("reason", "");
                    handleSessionClosed(reason);
                    break;
                }

                case "error": {
                    // optJSONObject returns null when the field is missing or not an object;
                    // handleApiError handles null itself.
                    handleApiError(event.optJSONObject("error"));
                    break;
                }

                // A failure during the first connect is reported here; any other one (a link that
                // breaks during a call, or a failed retry) falls through to the closed path.
                case "socket_error":
                    // 首次连接失败才报错，断线和重连失败交给 closed 处理
                    if ("connecting".equals(currentStatus)) {
                        runOnUiThread(() -> {
                            updateStatusUI("error", getString(R.string.connection_failed));
                            Toast.makeText(this, "WebSocket 连接失败，请检查网络设置", Toast.LENGTH_LONG).show();
                        });
                        break;
                    }

                // Outside idle, the call drops to error, capture stops, and a retry is scheduled.
                // The api object is kept, so tryReconnect can reuse it.
                case "closed":
                    if (!"idle".equals(currentStatus)) {
                        runOnUiThread(() -> {
                            updateStatusUI("error", getString(R.string.reconnecting));
                            stopRecording();
                            stopCameraCapture();
                        });
                        tryReconnect();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "事件处理异常", e);
        }
    }

    /**
     * "stopped" ends here with no teardown or toast. Timeout and context_full show their string
     * resources, and any other reason is appended to a generic closed message; all three then stop
     * the call.
     */
    private void handleSessionClosed(String reason) {
        String msg;
        switch (reason) {
            case "timeout": msg = getString(R.string.session_timeout); break;
            case "context_full": msg = getString(R.string.context_full); break;
            case "stopped": return;
            default: msg = "会话已关闭: " + reason;
        }
        String finalMsg = msg;
        runOnUiThread(() -> {
            stopCall(false);
            Toast.makeText(this, finalMsg, Toast.LENGTH_LONG).show();
        });
    }

    private void handleApiError(JSONObject error) {
        // A null error object, or a missing message, yields the fallback text; the connection
        // itself is left open.
        String msg = error != null ? error.optString("message", "") : "";
        String code = error != null ? error.optString("code", "") : "";
        if (msg.isEmpty()) msg = "未知错误";
        Log.e(TAG, "API 错误: " + code + " - " + msg);
        final String finalMsg = msg;
        runOnUiThread(() -> {
            updateStatusUI("error", "错误");
            Toast.makeText(this, "API 错误: " + finalMsg, Toast.LENGTH_LONG).show();
        });
    }

    private void updateKvCache(int kvLen) {
        kvCacheLabel.setVisibility(View.VISIBLE);
        // The denominator is the fixed MAX_KV_CACHE (8192), not a value from the server: kvLen 2048
        // shows "KV: 2048/8192".
        kvCacheLabel.setText(String.format(Locale.getDefault(), "KV: %d/%d", kvLen, Constants.MAX_KV_CACHE));
    }

    // ==================== 重连 ====================

    private void tryReconnect() {
        // Does nothing if a retry is already waiting or the call was stopped. Otherwise one
        // attempt is scheduled 5 seconds out.
        if (reconnectRunnable != null) return;
        if ("idle".equals(currentStatus)) return;

        reconnectRunnable = () -> {
            // The field is cleared first, so a failed attempt can call tryReconnect again to
            // schedule the next one.
            reconnectRunnable = null;
            // The attempt proceeds only if the status is still error and the connection still
            // exists. A user who restarted (status connecting) or stopped (api null) is left
            // alone.
            if ("error".equals(currentStatus) && api != null) {
                Log.d(TAG, "尝试重新连接...");
                try {
                    // 重要：重写 listener，恢复正常事件处理
                    api.setEventListener(new RealtimeAPI.EventListener() {
                        @Override
                        public void onEvent(JSONObject event) {
                            handleEvent(event);
                        }
                        @Override
                        public void onConnected() {
                            // 重连成功：直接发 session.update，不等排队
                            sessionUpdateSent = true;
                            api.sendSessionUpdate();
                            runOnUiThread(() -> {
                                updateStatusUI("connected", getString(R.string.connected));
                                startCallTimer();
                                startRecording();
                                // The camera is restarted here because the "closed" branch stopped
                                // it when the link dropped.
                                if ("video".equals(currentMode)) startCameraCapture();
                            });
                        }
                        @Override
                        public void onDisconnected(int code, String reason) {}
                        @Override
                        public void onError(String error) {}
                    });
                    api.connect();
                } catch (Exception e) {
                    // A synchronous failure schedules another attempt 5 seconds later. Failures
                    // reported as events come back as socket_error or closed; since the status is
                    // not connecting, both reach the closed branch, which calls tryReconnect.
                    tryReconnect(); // 重试
                }
            }
        };
        reconnectHandler.postDelayed(reconnectRunnable, 5000);
    }

    // ==================== 录音 ====================

    private void startRecording() {
        // 视频模式使用 video 模式，纯音频使用 audio 模式
        boolean isVideoMode = "video".equals(currentMode);
        // Any previous recorder is stopped, so only one instance holds the microphone.
        if (audioRecorder != null) audioRecorder.stop();
        // Each chunk is dropped unless the connection reports connected at that moment; nothing is
        // buffered while disconnected.
        audioRecorder = new PCMAudioRecorder(audioData -> {
            if (api != null && api.isConnected()) {
                if (isVideoMode) {
                    // 视频模式：追加音频+当前帧
                    String videoFrame = videoFrameCapture != null ? videoFrameCapture.getLatestFrameBase64() : null;
                    api.appendAudioVideo(audioData, videoFrame, false, 1);
                } else {
                    // 纯音频模式
                    api.appendAudio(audioData, false);
                }
            }
        });
        if (!audioRecorder.start()) {
            Log.e(TAG, "录音启动失败");
            Toast.makeText(this, "录音启动失败", Toast.LENGTH_SHORT).show();
        }
        // The indicator is shown through runOnUiThread, so this also works when called from a
        // listener thread.
        runOnUiThread(() -> recordingIndicator.setVisibility(View.VISIBLE));
    }

    private void stopRecording() {
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder = null;
        }
        runOnUiThread(() -> recordingIndicator.setVisibility(View.GONE));
    }

    // ==================== 状态 UI ====================

    private void updateStatusUI(String status, String text) {
        // An empty text falls back to getStatusText; the speaking branch in handleEvent relies on
        // this.
        currentStatus = status;
        statusLabel.setText(text.isEmpty() ? getStatusText(status) : text);
        updateFlipCameraVisibility();

        // The dot pulses while connecting, queued or speaking, and stays still with a colour for
        // each of the other states.
        switch (status) {
            case "connecting":
            case "queued":
                statusDot.setBackgroundResource(R.drawable.status_dot_idle);
                startPulseAnimation(statusDot);
                break;
            case "connected":
            case "listening":
                statusDot.setBackgroundResource(R.drawable.status_dot_connected);
                clearPulseAnimation(statusDot);
                break;
            case "speaking":
                statusDot.setBackgroundResource(R.drawable.status_dot_speaking);
                startPulseAnimation(statusDot);
                break;
            case "error":
                statusDot.setBackgroundResource(R.drawable.status_dot_error);
                clearPulseAnimation(statusDot);
                break;
            case "idle":
            default:
                statusDot.setBackgroundResource(R.drawable.status_dot_idle);
                clearPulseAnimation(statusDot);
                break;
        }

        // Idle and error share the start look; every other status shows stop and the interrupt
        // button.
        if ("idle".equals(status) || "error".equals(status)) {
            btnMainCall.setBackgroundResource(R.drawable.bg_btn_start);
            mainIconStart.setVisibility(View.VISIBLE);
            mainIconStop.setVisibility(View.GONE);
            btnMainText.setText(R.string.start_call);
            recordingIndicator.setVisibility(View.GONE);
            btnInterrupt.setVisibility(View.GONE);
        } else {
            btnMainCall.setBackgroundResource(R.drawable.bg_btn_stop);
            mainIconStart.setVisibility(View.GONE);
            mainIconStop.setVisibility(View.VISIBLE);
            btnInterrupt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An unknown status returns its own string unchanged.
     */
    private String getStatusText(String status) {
        switch (status) {
            case "idle": return getString(R.string.ready);
            case "connecting": return getString(R.string.connecting);
            case "queued": return getString(R.string.queued);
            case "connected": return getString(R.string.connected);
            case "speaking": return getString(R.string.speaking);
            case "listening": return getString(R.string.listening);
            case "error": return getString(R.string.error);
            default: return status;
        }
    }

    // ==================== 消息 ====================

    private void addMessage(String role, String text) {
        // The timestamp is taken when addMessage is called, not when the list changes, and is
        // formatted as HH:mm:ss.
        MessageItem item = new MessageItem(role, text, formatTime(new Date()));
        // The adapter's list changes on the UI thread only, together with its notify.
        runOnUiThread(() -> {
            messages.add(item);
            while (messages.size() > 50) messages.remove(0);
            messageAdapter.notifyDataSetChanged();
            scrollToBottom();
        });
    }

    private void scrollToBottom() {
        // The 100 ms delay lets the RecyclerView lay out the new item before scrolling to the last
        // position.
        new Handler(getMainLooper()).postDelayed(() -> {
            if (messageAdapter.getItemCount() > 0) {
                messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
            }
        }, 100);
    }

    private String formatTime(Date date) {
        // A new formatter per call keeps each use separate, because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    // ==================== 计时器 ====================

    private void startCallTimer() {
        // Any running timer is cancelled first, so a reconnect that calls this again never leaves
        // two timers updating the button.
        stopCallTimer();
        callStartTime = System.currentTimeMillis();
        callTimer = new Timer("CallTimer");
        // Ticks start after 1 s and repeat every second on the Timer thread. For example, elapsed
        // 3725000 ms gives h=1, m=2 and s=5, shown as "01:02:05".
        callTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - callStartTime;
                long h = elapsed / 3600000;
                long m = (elapsed % 3600000) / 60000;
                long s = (elapsed % 60000) / 1000;
                String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
                runOnUiThread(() -> btnMainText.setText("通话中 " + duration));
            }
        }, 1000, 1000);
    }

    private void stopCallTimer() {
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
        callStartTime = 0;
    }

    // ==================== 工具 ====================

    private SharedPreferences getPrefs() {
        // Every read and write of mode, camera choice, base URL and instructions in this activity
        // uses this one private prefs file.
        return getSharedPreferences("draronor_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Reads currentMode, so callers must refresh it from prefs first, as startCall does.
     */
    private boolean checkPermissions() {
        boolean hasAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if ("video".equals(currentMode)) {
            boolean hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            return hasAudio && hasCamera;
        }
        return hasAudio;
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void showAlertDialog(String message) {
        new AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show();
    }

    /**
     * A null title, message or negative label leaves that part out. The negative button only
     * dismisses the dialog, and the positive callback may be null.
     */
    private void showConfirmDialog(String title, String message, String positive, String negative,
                                   DialogInterface.OnClickListener positiveCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        builder.setPositiveButton(positive, positiveCallback);
        if (negative != null) builder.setNegativeButton(negative, (d, w) -> {});
        builder.show();
    }

    private void startPulseAnimation(View view) {
        // Any running pulse is cleared and its scale reset before the new one starts.
        clearPulseAnimation(view);
        // Both axes pulse together, so the round dot keeps its shape.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f, 1.0f));
        pulseAnimator.setDuration(600);
        // Repeats until clearPulseAnimation cancels it; each cycle grows to 1.3x and back over 600
        // ms.
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.start();
    }

    private void clearPulseAnimation(View view) {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // The scale is reset by hand, because a cancelled ObjectAnimator leaves the view at
        // whatever scale it had reached.
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
    }

    // ==================== 消息数据类 ====================

    static class MessageItem {
        /**
         * The adapter treats only "user" as the user; any other role, including "ai", renders with
         * the AI avatar and bubble.
         */
        String role;
        String text;
        String time;

        MessageItem(String role, String text, String time) {
            this.role = role;
            this.text = text;
            this.time = time;
        }
    }

    // ==================== 消息适配器 ====================

    static class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
        /**
         * Stores the activity's list by reference rather than a copy, so the activity's edits are
         * what gets rendered.
         */
        private final List<MessageItem> items;

        MessageAdapter(List<MessageItem> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MessageItem item = items.get(position);
            // The role picks the avatar label, both backgrounds and the alignment of the
            // timestamp, with END for the user and START for the AI.
            boolean isUser = "user".equals(item.role);

            holder.avatarText.setText(isUser ? "我" : "AI");
            holder.avatarBg.setBackgroundResource(isUser ? R.drawable.bg_avatar_user : R.drawable.bg_avatar_ai);
            holder.msgContent.setBackgroundResource(isUser ? R.drawable.bg_msg_user : R.drawable.bg_msg_ai);
            holder.msgText.setText(item.text);
            holder.msgTime.setText(item.time);
            holder.msgTime.setGravity(isUser ? android.view.Gravity.END : android.view.Gravity.START);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView avatarText;
            TextView avatarBg;
            LinearLayout msgContent;
            TextView msgText;
            TextView msgTime;

            ViewHolder(View itemView) {
                super(itemView);
                avatarText = itemView.findViewById(R.id.msg_avatar);
                avatarBg = itemView.findViewById(R.id.msg_avatar); // same view as avatarText
                msgContent = itemView.findViewById(R.id.msg_content);
                msgText = itemView.findViewById(R.id.msg_text);
                msgTime = itemView.findViewById(R.id.msg_time);
            }
        }
    }
}
