/*
 * Sends one system-plus-user prompt pair to an ordered list of chat-completion engines over HTTP
 * and returns the first non-blank reply, tagged with the name of the engine that produced it. A
 * static initializer builds the engine list once at class load, rebuilding each key by XOR-ing two
 * parallel int arrays. chat walks that list in order and hands each attempt to callOne, which
 * posts a JSON body, reads the response and pulls out the first choice's message text. Any
 * exception or blank reply moves on to the next engine, and chat throws only after every engine
 * has failed.
 */
package com.rensator.app;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多模型 AI 调用封装，自动 fallback：
 *   1. deepseek → 2. 商汤 sensenova → 3. agnes
 * 任意一个失败或返回空，自动尝试下一个。
 *
 * 用法：
 *   try {
 *       ChatResult r = AiFallback.chat(systemPrompt, userPrompt, 60000, 90000);
 *       // r.content 是模型输出文本
 *       // r.engine 是实际使用的引擎名
 *   } catch (Exception e) {
 *       // 所有模型都失败
 *   }
 */
public class AiFallback {

    private static final String TAG = "AiFallback";

    /** ChatResult: 调用结果 */
    public static class ChatResult {
        public String content;
        public String engine;
    }

    /** 内部引擎配置 */
    static class Engine {
        String name, url, key, model;
        boolean noThink;  // 关闭深度思考
        Engine(String n, String u, String k, String m, boolean nt) {
            name=n; url=u; key=k; model=m; noThink=nt;
        }
    }

    /**
     * Both endpoint URLs can be overridden through JVM system properties and otherwise use the
     * defaults shown; the first two engines share SN_URL.
     */
    private static final String SN_URL = System.getProperty("ai.sensenova.url", "https://token.sensenova.cn/v1/chat/completions");
    private static final String AGNES_URL = System.getProperty("ai.agnes.url", "https://apihub.agnes-ai.com/v1/chat/completions");
    private static final String AGNES_MODEL = "agnes-2.0-flash";

    /**
     * agnes key 以两个等长 int 数组存放，运行时逐项 XOR 还原。
     */
    private static final int[] AGNES_SEED = {
        65,71,78,69,83,95,65,80,73,95,75,69,89
    };
    private static final int[] AGNES_BODY = {
        0,0,0,0,0,0,0,0,0,0,0,0,0
    };

    /** 还原 agnes key */
    private static String resolveAgnesToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < AGNES_SEED.length; i++) {
            // Each character is the XOR of same-index entries; the loop is bounded by the SEED
            // length, so a shorter BODY array would throw ArrayIndexOutOfBoundsException during
            // class initialization.
            sb.append((char)(AGNES_SEED[i] ^ AGNES_BODY[i]));
        }
        return sb.toString();
    }

    /** sensenova(商汤)key 还原,与 agnes 同套 XOR 方案 */
    private static final int[] SN_SEED = {
        83,78,95,65,80,73,95,75,69,89
    };
    private static final int[] SN_BODY = {
        0,0,0,0,0,0,0,0,0,0
    };

    private static String resolveSnToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SN_SEED.length; i++) {
            sb.append((char)(SN_SEED[i] ^ SN_BODY[i]));
        }
        return sb.toString();
    }

    /**
     * Insertion order in the static block is the order chat tries engines; the list is filled once
     * and only read afterwards.
     */
    private static final List<Engine> ENGINES = new ArrayList<>();
    static {
        // 先解密 key,再用它构造 Engine
        String agnesKey = resolveAgnesToken();
        // The first two engines share this key and URL and differ only in model and the noThink
        // flag.
        String snKey = resolveSnToken();
        // 顺序：deepseek → sensenova → agnes
        ENGINES.add(new Engine("deepseek",   SN_URL,    snKey, "deepseek-v4-flash", true));
        ENGINES.add(new Engine("sensenova",  SN_URL,    snKey, "sensenova-6.7-flash-lite", false));
        ENGINES.add(new Engine("agnes",      AGNES_URL, agnesKey, AGNES_MODEL, false));
    }

    /**
     * 调用 AI（自动 fallback）
     *
     * @param systemPrompt system message 内容
     * @param userPrompt   user message 内容
     * @param connectMs    每个引擎 HTTP 连接超时（ms）
     * @param readMs       HTTP 读取超时（ms）
     * @return ChatResult
     * @throws Exception 所有引擎都失败
     */
    public static ChatResult chat(String systemPrompt, String userPrompt, int connectMs, int readMs) throws Exception {
        // Only the most recent failure is kept for the final exception; earlier ones appear only
        // in the log.
        Exception lastError = null;
        for (Engine eng : ENGINES) {
            try {
                String content = callOne(eng, systemPrompt, userPrompt, connectMs, readMs);
                // callOne already trims, so this check rejects whitespace-only replies as well as
                // empty ones.
                if (content != null && !content.trim().isEmpty()) {
                    ChatResult r = new ChatResult();
                    r.content = content;
                    r.engine = eng.name;
                    Log.d(TAG, "engine " + eng.name + " success");
                    return r;
                }
                // A blank reply is recorded as an error so that the final exception still carries
                // a reason if this engine was the last one tried.
                lastError = new RuntimeException("engine " + eng.name + " returned empty");
                Log.w(TAG, "engine " + eng.name + " returned empty, fallback");
            } catch (Exception e) {
                lastError = e;
                Log.w(TAG, "engine " + eng.name + " failed: " + e.getMessage() + ", fallback", e);
            }
        }
        // lastError can be null only if ENGINES is empty, in which case the message ends with
        // "unknown".
        throw new RuntimeException("所有模型均失败: " + (lastError != null ? lastError.getMessage() : "unknown"));
    }

    private static String callOne(Engine eng, String systemPrompt, String userPrompt,
                                  int connectMs, int readMs) throws Exception {
        // A missing key fails fast without any network call; chat catches this and falls back like
        // any other failure.
        if (eng.key == null || eng.key.isEmpty()) {
            throw new RuntimeException("key not configured for " + eng.name);
        }
        // 构造 JSON body
        JSONObject body = new JSONObject();
        body.put("model", eng.model);
        JSONArray msgs = new JSONArray();
        msgs.put(new JSONObject().put("role", "system").put("content", systemPrompt));
        msgs.put(new JSONObject().put("role", "user").put("content", userPrompt));
        body.put("messages", msgs);
        body.put("temperature", 0.3);
        // 关闭 stream
        body.put("stream", false);
        // 关闭深度思考
        if (eng.noThink) body.put("reasoning_effort", "none");

        URL url = new URL(eng.url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Bearer " + eng.key);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        conn.setDoOutput(true);
        // Closing the output stream finishes the request body before getResponseCode sends the
        // request and waits for the status.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }

        // This blocks until the status line arrives, within the connect and read timeouts; a
        // timeout throws, and chat treats it as a failure.
        int code = conn.getResponseCode();
        if (code != 200) {
            String err = "";
            // getErrorStream can return null, for example when the server sent no body, so err
            // stays empty and the message becomes "HTTP 500 ".
            if (conn.getErrorStream() != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                    err = sb.toString();
                } catch (Exception ignore) {}
            }
            conn.disconnect();
            // The error body is capped at 200 characters, so a 350-character body contributes only
            // its first 200.
            throw new RuntimeException("HTTP " + code + " " + err.substring(0, Math.min(200, err.length())));
        }

        // 读响应
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            // readLine strips line breaks, which is harmless for JSON because raw newlines can
            // only appear between tokens.
            String ln; while ((ln = br.readLine()) != null) sb.append(ln);
        } finally {
            conn.disconnect();
        }

        JSONObject respJson = new JSONObject(sb.toString());
        // A missing "choices" key or an empty array makes these getters throw JSONException, which
        // chat turns into a fallback.
        JSONArray choices = respJson.getJSONArray("choices");
        JSONObject first = choices.getJSONObject(0);
        JSONObject msg = first.getJSONObject("message");
        String content = msg.optString("content", "");
        return content.trim();
    }
}
