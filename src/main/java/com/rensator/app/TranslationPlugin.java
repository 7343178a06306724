/*
 * Translates text through AiFallback.chat on one background thread and always resolves the
 * JavaScript call, falling back to the source text on any failure. translate handles one string.
 * translateWhole parses a JSON array of {text} objects, sends them as one numbered prompt and maps
 * numbered reply lines back to their slots. lastEngine is shared state: every AI call writes it,
 * and translateWhole reads it to report which engine answered.
 */
package com.rensator.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 翻译插件：通过 AiFallback 调用 AI 引擎翻译单句或整篇字幕。
 * 失败时返回原文本，由前端调用方降级处理。
 */
@CapacitorPlugin(name = "Translation")
public class TranslationPlugin extends Plugin {
    private static final String TAG = "TranslationPlugin";
    // 最近一次翻译实际使用的引擎
    private String lastEngine = "agnes";
    /**
     * A single thread runs requests one at a time in order. This keeps lastEngine, read right
     * after translateWithAi, tied to that same request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void translate(PluginCall call) {
        // The defaults are from "en" and to "zh". Empty text resolves at once with "" and never
        // reaches the executor.
        String text = call.getString("text", "");
        String from = call.getString("from", "en");
        String to = call.getString("to", "zh");
        if (text.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("result", "");
            call.resolve(ret);
            return;
        }
        executor.execute(() -> {
            try {
                String translated = doTranslate(text, from, to);
                JSObject ret = new JSObject();
                // A null translation falls back to the source; the catch below also returns the
                // source and adds the exception message under "error".
                ret.put("result", translated == null ? text : translated);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "翻译失败", e);
                JSObject ret = new JSObject();
                ret.put("result", text);
                ret.put("error", e.getMessage());
                call.resolve(ret);
            }
        });
    }

    private String doTranslate(String text, String from, String to) throws Exception {
        // Whitespace-only text returns "" without calling the AI, so lastEngine stays unchanged.
        if (text.trim().isEmpty()) {
            return "";
        }
        AiFallback.ChatResult result = AiFallback.chat("You are a professional translator for children's animated stories. Translate the following "
                + from + " sentence into " + to
                + ". Rules:\n1) Output ONLY the translation, no extra commentary.\n2) Keep character names and place names in their established "
                + to + " rendering if they exist.\n3) Follow natural " + to + " word order.", text, 30000, 90000);
        lastEngine = result.engine;
        return result.content;
    }

    @PluginMethod
    public void translateWhole(PluginCall call) {
        // "sentences" is read as a JSON string, not an array. Unparseable input resolves with an
        // empty results array and engine "error".
        String sentencesJson = call.getString("sentences", "[]");
        String from = call.getString("from", "en");
        String to = call.getString("to", "zh");
        JSONArray arr;
        try {
            arr = new JSONArray(sentencesJson);
        } catch (Exception e) {
            call.resolve(buildWholeResult(new String[0], "error"));
            return;
        }
        int count = arr.length();
        String[] sentences = new String[count];
        // A non-object element becomes "", and a missing text field yields "", so every index
        // still lines up with the input.
        for (int i = 0; i < count; i++) {
            try {
                sentences[i] = arr.getJSONObject(i).optString("text", "");
            } catch (Exception e) {
                sentences[i] = "";
            }
        }
        executor.execute(() -> {
            try {
                // lastEngine is read on the same executor thread right after translateWithAi
                // writes it. On failure the untranslated sentences come back with engine "error".
                JSObject ret = buildWholeResult(translateWithAi(sentences, from, to), lastEngine);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "整篇翻译失败", e);
                call.resolve(buildWholeResult(sentences, "error"));
            }
        });
    }

    /**
     * Null entries become "", so results has the same length as texts and holds no nulls.
     */
    private JSObject buildWholeResult(String[] texts, String engine) {
        JSObject ret = new JSObject();
        JSONArray results = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i];
            if (text == null) {
                text = "";
            }
            results.put(text);
        }
        ret.put("results", results);
        ret.put("engine", engine);
        return ret;
    }

    private String[] translateWithAi(String[] sentences, String from, String to) throws Exception {
        // An empty list skips the AI, so the engine reported is whatever an earlier request left
        // in lastEngine.
        if (sentences.length == 0) {
            return new String[0];
        }
        // 按 "N. 句子" 编号拼接，便于按行号回填译文
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sentences.length; i++) {
            // Numbers start at 1: ["Hi", "Bye"] becomes "1. Hi\n2. Bye\n".
            builder.append(i + 1).append(". ").append(sentences[i]).append("\n");
        }
        AiFallback.ChatResult result = AiFallback.chat("You are a professional translator for English subtitle lines of children's animated stories. Translate the numbered "
                + from + " sentences into " + to
                + ". Rules:\n1) Keep each line prefixed with its original number like 'N. '.\n2) Output ONLY the translations, one per line, with no extra commentary.\n3) For character names, titles, honorifics, brand or place names that have an established "
                + to
                + " rendering, use that conventional translation; if none exists, keep the original English.\n4) Follow natural "
                + to + " word order.", builder.toString(), 30000, 90000);
        String content = result.content;
        lastEngine = result.engine;
        if (content == null) {
            // A null reply keeps every source line, as an unmatched line does below.
            return sentences;
        }
        int count = sentences.length;
        // 未匹配到译文的行保留原文
        String[] translated = new String[count];
        // Prefilling with the source means a line the model skips or garbles keeps its original
        // text.
        for (int i = 0; i < sentences.length; i++) {
            translated[i] = sentences[i];
        }
        String[] lines = content.split("\n");
        // The pattern matches a leading number, optional spaces, then a period, colon, ideographic
        // comma or full-width colon. For example, "2：再见" fills index 1 with "再见".
        Pattern pattern = Pattern.compile("^(\\d+)\\s*[\\.:\u3001\uff1a]\\s*(.*)$");
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                Matcher matcher = pattern.matcher(trimmed);
                if (matcher.find()) {
                    try {
                        // Numbers outside 1..count are ignored, a digit run too long for int is
                        // dropped by the catch, a repeated number lets the last line win, and an
                        // empty text after the number keeps the source line.
                        int index = Integer.parseInt(matcher.group(1)) - 1;
                        if (index >= 0 && index < count) {
                            String text = matcher.group(2).trim();
                            if (!text.isEmpty()) {
                                translated[index] = text;
                            }
                        }
                    } catch (NumberFormatException e) {}
                }
            }
        }
        return translated;
    }
}
