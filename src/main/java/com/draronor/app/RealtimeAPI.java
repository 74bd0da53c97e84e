/*
 * Wraps an OkHttp WebSocket to a realtime audio/video session server: outgoing requests are built
 * as JSON messages, and incoming JSON updates local state and is passed to an EventListener.
 * connect() opens the socket with the mode in the query string. Each socket's callbacks compare
 * their own number with the shared `connection` counter, so a socket that has been closed or
 * replaced cannot change state. Every incoming message goes through handleEvent first and then to
 * the listener unchanged. All sends funnel through send(), which is gated by `isConnected`, and
 * close() resets the counter, socket and per-session state so a later connect() starts fresh.
 */
package com.draronor.app;

import android.util.Log;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket 客户端 - Realtime API 协议
 *
 * 协议要点：
 *   1. 客户端发 session.update（可选）
 *   2. 客户端持续发 input_audio_buffer.append
 *   3. 服务端推送：
 *      - response.output_audio.delta: 下行音频
 *      - response.listen: 服务器静音检测
 *      - 上述两类事件含 kv_cache_length（当前上下文长度）
 *   4. 客户端发 session.close 结束会话
 *
 * 音频格式：float32 PCM, 16kHz 上行, 24kHz 下行
 */
public class RealtimeAPI {
    private static final String TAG = "RealtimeAPI";

    /**
     * onEvent receives every parsed server message plus the synthetic ws_connected, socket_error
     * and closed events; onConnected fires on the server's session.created message, not when the
     * socket opens.
     */
    public interface EventListener {
        void onConnected();
        void onDisconnected(int code, String reason);
        void onEvent(JSONObject event);
        void onError(String error);
    }

    /**
     * Set once by the constructor: mode goes into the connect URL and instructions into every
     * session.update.
     */
    private String mode;
    private String baseUrl;
    private String instructions;
    private OkHttpClient client;
    private WebSocket webSocket;
    private EventListener eventListener;
    /**
     * Set true in onOpen and false on failure, close, a session.closed event or close(); send()
     * drops outgoing data while it is false.
     */
    private boolean isConnected = false;
    /** Raised by each connect() and close(); a socket's callbacks count only while it holds. */
    private volatile int connection = 0;
    private String sessionId;
    /**
     * Holds the last kv_cache_length seen on an audio delta or listen event, and is reset to 0 by
     * close().
     */
    private int kvCacheLength = 0;

    public RealtimeAPI(String mode, String baseUrl, String instructions) {
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.instructions = instructions;
        // In OkHttp a read timeout of 0 means no timeout, so the socket stays up however long the
        // server stays silent.
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MINUTES)
                .build();
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public boolean isConnected() {
        return isConnected && webSocket != null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getKvCacheLength() {
        return kvCacheLength;
    }

    /**
     * 创建 WebSocket 连接
     * mode 以 URL query 参数传递: ?mode=...
     */
    public void connect() throws Exception {
        // Only mode is URL-encoded. baseUrl is used verbatim; a query it already carries is joined
        // with '&'.
        String url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "mode=" + URLEncoder.encode(mode, "UTF-8");
        Log.d(TAG, "连接到: " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Taken before the socket exists, as its first callback may come before webSocket is set.
        final int thisConnection = ++connection;
        // newWebSocket returns at once and connects in the background, and OkHttp runs the
        // listener methods below on its own threads; a malformed URL makes Request.Builder.url
        // throw IllegalArgumentException out of connect().
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                Log.d(TAG, "WebSocket 连接已建立（等待 session.queue_done）");
                // Sending is enabled as soon as the socket opens, before the server has sent
                // session.queue_done or session.created.
                isConnected = true;
                if (eventListener != null) {
                    try {
                        JSONObject wsEvt = new JSONObject();
                        wsEvt.put("type", "ws_connected");
                        eventListener.onEvent(wsEvt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // A socket that close() or a later connect() has replaced is ignored.
                if (thisConnection != connection) return;
                try {
                    // Only the first 200 characters are logged to keep log lines bounded; for
                    // example, a 5000-character message logs characters 0 to 199, and Math.min
                    // covers shorter messages.
                    Log.d(TAG, "收到: " + text.substring(0, Math.min(200, text.length())));
                    JSONObject event = new JSONObject(text);
                    // handleEvent runs before the listener, so getSessionId() and
                    // getKvCacheLength() already reflect this message when onEvent sees it, and
                    // for session.created onConnected fires before onEvent.
                    handleEvent(event);
                    if (eventListener != null) {
                        eventListener.onEvent(event);
                    }
                } catch (JSONException e) {
                    // Text that is not a JSON object is logged and dropped, and the listener never
                    // sees it.
                    Log.e(TAG, "消息解析失败: " + text.substring(0, Math.min(100, text.length())), e);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Logged before the counter check, so failures of replaced sockets still show up
                // in the log.
                Log.e(TAG, "连接错误", t);
                if (thisConnection != connection) return;
                isConnected = false;
                if (eventListener != null) {
                    try {
                        JSONObject errorEvt = new JSONObject();
                        errorEvt.put("type", "socket_error");
                        errorEvt.put("error", t.getMessage());
                        eventListener.onEvent(errorEvt);
                        // The socket_error event and onError carry the same text, which is null
                        // when the Throwable has no message.
                        eventListener.onError(t.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // 服务端发起关闭：回应关闭帧，onClosed 随后到来
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // As with failures, the close is logged even when this socket has been replaced.
                Log.d(TAG, "连接关闭, code: " + code + ", reason: " + reason);
                if (thisConnection != connection) return;
                isConnected = false;
                if (eventListener != null) {
                    try {
                        JSONObject closeEvt = new JSONObject();
                        closeEvt.put("type", "closed");
                        closeEvt.put("code", code);
                        closeEvt.put("reason", reason);
                        // The synthetic "closed" event comes before onDisconnected. It never
                        // comes for a socket that close() has already let go.
                        eventListener.onEvent(closeEvt);
                        eventListener.onDisconnected(code, reason);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 处理服务端推送事件
     */
    private void handleEvent(JSONObject event) {
        try {
            // A message without a type yields an empty string and falls through to the default
            // branch.
            String type = event.optString("type");

            switch (type) {
                case "session.queued":
                    // 排队中，等待 session.queue_done
                    Log.d(TAG, "排队中, 位置: " + event.optInt("position", -1));
                    break;

                case "session.queue_update":
                    // 排队位置更新
                    Log.d(TAG, "排队更新, 位置: " + event.optInt("position", -1));
                    break;

                case "session.queue_done":
                    // 排队完成，可以发 session.update
                    Log.d(TAG, "排队完成, 可以发送 session.update");
                    break;

                case "session.created":
                    // 会话创建成功
                    this.sessionId = event.optString("session_id", "");
                    int promptLen = event.optInt("prompt_length", 0);
                    Log.d(TAG, "会话已创建, id: " + sessionId + ", prompt_length: " + promptLen);
                    if (eventListener != null) {
                        eventListener.onConnected();
                    }
                    break;

                case "response.output_audio.delta":
                    // 下行音频（这里只关注 kv_cache_length）
                    this.kvCacheLength = event.optInt("kv_cache_length", 0);
                    break;

                case "response.listen":
                    // 服务器静音检测
                    this.kvCacheLength = event.optInt("kv_cache_length", 0);
                    // 事件本身会通过 eventListener 转发
                    break;

                case "session.closed":
                    // 会话关闭
                    String reason = event.optString("reason", "");
                    Log.d(TAG, "会话关闭, reason: " + reason);
                    // Further sends are refused from here on, though the socket itself is left
                    // open until the server or close() ends it.
                    isConnected = false;
                    break;

                case "error":
                    // 错误事件
                    JSONObject errorObj = event.optJSONObject("error");
                    // An error event without an error object logs an empty message.
                    String errMsg = errorObj != null ? errorObj.optString("message", "") : "";
                    Log.e(TAG, "服务端错误: " + errMsg);
                    break;

                default:
                    Log.d(TAG, "事件: " + type);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "事件处理异常", e);
        }
    }

    /**
     * 发送 session.update（可选，纯系统提示词）
     * 协议：{"type": "session.update", "session": {"instructions": "..."}}
     */
    public void sendSessionUpdate() {
        try {
            JSONObject session = new JSONObject();
            session.put("instructions", instructions);

            JSONObject data = new JSONObject();
            data.put("type", "session.update");
            data.put("session", session);

            // If the socket is not open the message is not sent; send() only logs a warning.
            send(data.toString());
            Log.d(TAG, "已发送 session.update");
        } catch (Exception e) {
            Log.e(TAG, "构建 session.update 失败", e);
        }
    }

    /**
     * 发送 session.update（带参考音频）
     * 协议：{"type":"session.update","session":{"instructions":"...","ref_audio":"base64","tts_ref_audio":"base64"}}
     * @param refAudioBase64  参考音频 base64（为空则跳过）
     * @param ttsRefAudioBase64 TTS 音色参考 base64（为空则跳过）
     */
    public void sendSessionUpdate(String refAudioBase64, String ttsRefAudioBase64) {
        try {
            JSONObject session = new JSONObject();
            session.put("instructions", instructions);

            // Null or empty reference audio leaves the key out of the session object entirely.
            if (refAudioBase64 != null && !refAudioBase64.isEmpty()) {
                session.put("ref_audio", refAudioBase64);
            }

            if (ttsRefAudioBase64 != null && !ttsRefAudioBase64.isEmpty()) {
                session.put("tts_ref_audio", ttsRefAudioBase64);
            }

            JSONObject data = new JSONObject();
            data.put("type", "session.update");
            data.put("session", session);

            send(data.toString());
            Log.d(TAG, "已发送 session.update (带参考音频)");
        } catch (Exception e) {
            Log.e(TAG, "构建 session.update 失败", e);
        }
    }

    /**
     * 发送音频帧（仅音频）
     * 协议：{"type": "input_audio_buffer.append", "audio": "<base64 float32>"}
     * @param forceListen 客户端强制 listen
     */
    public void appendAudio(String base64Float32Audio, boolean forceListen) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "input_audio_buffer.append");
            data.put("audio", base64Float32Audio);
            if (forceListen) {
                // force_listen is sent only when true; false leaves the key out.
                data.put("force_listen", true);
            }
            send(data.toString());
        } catch (JSONException e) {
            Log.e(TAG, "appendAudio 失败", e);
        }
    }

    /**
     * 发送音频帧（可附带一帧 JPEG 视频，可选 force_listen 与 max_slice_nums）
     */
    public void appendAudioVideo(String base64Float32Audio, String base64JpegFrame,
                                  boolean forceListen, int maxSliceNums) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "input_audio_buffer.append");
            data.put("audio", base64Float32Audio);
            // At most one JPEG frame is sent, wrapped in a one-element video_frames array.
            if (base64JpegFrame != null && !base64JpegFrame.isEmpty()) {
                JSONArray frames = new JSONArray();
                frames.put(base64JpegFrame);
                data.put("video_frames", frames);
            }
            if (forceListen) {
                data.put("force_listen", true);
            }
            // A value of 0 or below leaves max_slice_nums out of the message.
            if (maxSliceNums > 0) {
                data.put("max_slice_nums", maxSliceNums);
            }
            send(data.toString());
        } catch (JSONException e) {
            Log.e(TAG, "appendAudioVideo 失败", e);
        }
    }

    /**
     * 发送音频帧（默认非强制 listen）
     */
    public void appendAudio(String base64Float32Audio) {
        appendAudio(base64Float32Audio, false);
    }

    /**
     * 发送 session.close
     * 协议：{"type": "session.close", "reason": "user_stop"}
     */
    public void sendClose() {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "session.close");
            data.put("reason", "user_stop");
            // Only the request is sent; the socket stays open, and a close started by the server
            // is answered in onClosing.
            send(data.toString());
            Log.d(TAG, "已发送 session.close");
        } catch (JSONException e) {
            Log.e(TAG, "sendClose 失败", e);
        }
    }

    private void send(String data) {
        if (isConnected && webSocket != null) {
            webSocket.send(data);
        } else {
            Log.w(TAG, "尝试发送数据但未连接");
        }
    }

    public void close() {
        // Raised first, so the old socket's callbacks are ignored even if its close completes
        // before this method returns.
        connection++;
        if (webSocket != null) {
            try {
                // Code 1000 is a normal closure; any exception from closing is swallowed so the
                // state reset below still runs.
                webSocket.close(1000, "用户主动断开");
            } catch (Exception ignored) {
            }
            // Clearing the reference makes isConnected() and send() treat the client as
            // disconnected immediately.
            webSocket = null;
        }
        isConnected = false;
        sessionId = null;
        kvCacheLength = 0;
    }
}
