/*
 * Exposes a JavaScript-callable grammar analysis: it sends an English sentence to a chat service
 * with a fixed Chinese instruction prompt and returns the model's reply as a JSON string.
 * parseGrammar checks the input on the calling thread and then hands the work to one background
 * thread. callAiForGrammar builds the user message, trims the reply to its outermost braces and
 * checks that it parses. Every outcome, including failures, resolves the call with a result string
 * plus an optional error field, so the web side must inspect error rather than expect a rejection.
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

import org.json.JSONObject;

@CapacitorPlugin(name = "GrammarParser")
public class GrammarParserPlugin extends Plugin {

    private static final String TAG = "GrammarParserPlugin";
    /**
     * A single worker thread, so concurrent parseGrammar calls run one after another in arrival
     * order rather than in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Demands a bare JSON object with words, tense, structure, translation, keyPoints and exactly
     * three examQuestions; whatever reads result on the web side depends on these keys.
     */
    private static final String SYSTEM_PROMPT = "你是一个专业的英语语法教师。请用中文详细解析以下英文句子的语法结构。\n"
            + "输出格式必须是严格的 JSON 对象，不要输出任何额外内容，不要 markdown 代码块：\n"
            + "{\n"
            + "  \"words\": [{\"word\": \"单词\", \"pos\": \"中文词性\", \"meaning\": \"中文释义\"}, ...],\n"
            + "  \"tense\": \"时态名称（如一般现在时、过去完成时等）\",\n"
            + "  \"structure\": \"完整句型结构说明，包含主谓宾/定状补分析\",\n"
            + "  \"translation\": \"中文翻译\",\n"
            + "  \"keyPoints\": [\"语法重点1\", \"语法重点2\", \"语法重点3\"],\n"
            + "  \"examQuestions\": [\n"
            + "    {\n"
            + "      \"question\": \"题目（含完整题干）\",\n"
            + "      \"options\": [\"A. 选项1\", \"B. 选项2\", \"C. 选项3\", \"D. 选项4\"],\n"
            + "      \"answer\": \"A\",\n"
            + "      \"explanation\": \"答案解析（说明考点及为何选该项）\"\n"
            + "    }\n"
            + "  ]\n"
            + "}\n\n"
            + "注意：\n"
            + "- words 数组包含句子中所有实词（名词、动词、形容词、副词、数词）\n"
            + "- 每个单词的 pos 用中文词性（如'名词'、'及物动词'、'副词'）\n"
            + "- keyPoints 最多4条，每条不超过25字\n"
            + "- 如果句子中某个实词的词性有多个常见义项，只需给出在该句中最合适的释义\n"
            + "- examQuestions 必须包含恰好 3 道选择题，仿中国历年英语考试（高考/四六级）真题风格，围绕本句核心语法点出题；每题 4 个选项，answer 为正确选项字母（A/B/C/D），explanation 含考点说明且不超过 60 字\n"
            + "- 输出必须是合法 JSON，不要有注释或额外文字";

    @PluginMethod
    public void parseGrammar(PluginCall call) {
        String text = call.getString("text", "");
        String mode = call.getString("mode", "detailed");
        // Empty or missing text resolves, rather than rejects, with an empty result and an error,
        // and never reaches the executor.
        if (text.isEmpty()) {
            JSObject result = new JSObject();
            result.put("result", "");
            result.put("error", "text is empty");
            call.resolve(result);
            return;
        }
        // Logs at most the first 50 characters, so long sentences stay short in logcat.
        Log.d(TAG, "语法解析请求: " + text.substring(0, Math.min(50, text.length())) + " mode=" + mode);
        executor.execute(() -> {
            try {
                String grammarJson = callAiForGrammar(text, mode);
                JSObject result = new JSObject();
                if (grammarJson != null) {
                    result.put("result", grammarJson);
                } else {
                    result.put("result", "");
                    result.put("error", "AGNES returned null");
                }
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "语法解析失败", e);
                JSObject result = new JSObject();
                result.put("result", "");
                // getMessage() can be null, in which case error carries no text.
                result.put("error", e.getMessage());
                call.resolve(result);
            }
        });
    }

    private String callAiForGrammar(String text, String mode) throws Exception {
        String userMsg = "请解析以下句子：\n" + text;
        String jsonStr = AiFallback.chat(SYSTEM_PROMPT, userMsg, 30000, 90000).content;

        // 尝试提取 JSON（截取第一个 { 到最后一个 } 之间的内容）
        // Keeps the span from the first { to the last }, dropping prose or code fences around it:
        // "```json {…} ```" becomes "{…}". With no braces, or } before {, the raw content is kept.
        int startBrace = jsonStr.indexOf("{");
        int endBrace = jsonStr.lastIndexOf("}");
        if (startBrace >= 0 && endBrace > startBrace) {
            jsonStr = jsonStr.substring(startBrace, endBrace + 1);
        }

        // 验证是有效的 JSON
        try {
            // This parse is only a check: on failure a warning is logged and the same text is
            // still returned, so result can hold non-JSON.
            new JSONObject(jsonStr);
            Log.d(TAG, "语法解析成功: " + jsonStr.substring(0, Math.min(200, jsonStr.length())));
        } catch (Exception e) {
            Log.w(TAG, "语法解析响应不是JSON格式: " + jsonStr.substring(0, Math.min(200, jsonStr.length())));
        }

        return jsonStr;
    }
}
