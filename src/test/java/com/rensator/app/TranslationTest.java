/*
 * Robolectric tests that call the Translation and GrammarParser plugin methods through AppRun and
 * check the JSON they answer. In these cases the chat server from AppRun.chat() replies with
 * upper-cased text, so an upper-cased result shows a model answered. refuse(names) makes those
 * models fail, and the no-argument refuse() after each test keeps one test's refusals out of the
 * next.
 */
package com.rensator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    /**
     * The sentences value is itself a JSON string, so it is escaped twice; decoded, it reads
     * [{"text":"Hi"},{"text":"Bye"}].
     */
    private static final String HI_BYE = "{\"sentences\":\"[{\\\"text\\\":\\\"Hi\\\"},{\\\"text\\\":\\\"Bye\\\"}]\"}";

    @After
    public void everyModelAnswers() throws Exception {
        AppRun.chat().refuse();
    }

    @Test
    public void translateAnswersTheEngineReplyAndEmptyTextAtOnce() throws Exception {
        AppRun app = AppRun.start();
        ChatServer chat = AppRun.chat();
        assertEquals("HELLO THERE", app.call("Translation", "translate", "{\"text\":\"Hello there\",\"to\":\"zh\"}").data.getString("result"));

        // Empty text must answer "" without reaching the server, so the request count is the same
        // before and after the call.
        int requests = chat.requests();
        assertEquals("", app.call("Translation", "translate", "{\"text\":\"\"}").data.getString("result"));
        assertEquals(requests, chat.requests());
    }

    @Test
    public void translateWholeMapsTheNumberedReplyBack() throws Exception {
        JSONObject whole = AppRun.start().call("Translation", "translateWhole", HI_BYE).data;
        assertEquals("[\"HI\",\"BYE\"]", whole.getJSONArray("results").toString());
        assertEquals("deepseek", whole.getString("engine"));
    }

    @Test
    public void parseGrammarCutsTheReplyFromItsFirstToItsLastBrace() throws Exception {
        AppRun app = AppRun.start();
        // The reply "SAY {A} AND {B} NOW" is cut from its first { to its last }, which leaves "{A}
        // AND {B}".
        assertEquals("{A} AND {B}", app.call("GrammarParser", "parseGrammar", "{\"text\":\"say {a} and {b} now\"}").data.getString("result"));

        JSONObject empty = app.call("GrammarParser", "parseGrammar", "{\"mode\":\"detailed\"}").data;
        assertEquals("", empty.getString("result"));
        assertEquals("text is empty", empty.getString("error"));
    }

    @Test
    public void aRefusedEngineFallsBackAndAllRefusedAnswersTheSource() throws Exception {
        AppRun app = AppRun.start();
        ChatServer chat = AppRun.chat();
        // With the first model refused, the whole translation still succeeds on the next model,
        // and the engine field names that model.
        chat.refuse("deepseek-v4-flash");
        JSONObject whole = app.call("Translation", "translateWhole", HI_BYE).data;
        assertEquals("[\"HI\",\"BYE\"]", whole.getJSONArray("results").toString());
        assertEquals("sensenova", whole.getString("engine"));

        // With all three models refused, translate answers the source text plus an error starting
        // with the all-failed message and the 503 status, and translateWhole answers the source
        // sentences with engine "error".
        chat.refuse("deepseek-v4-flash", "sensenova-6.7-flash-lite", "agnes-2.0-flash");
        JSONObject one = app.call("Translation", "translate", "{\"text\":\"Hello\"}").data;
        assertEquals("Hello", one.getString("result"));
        assertTrue(one.getString("error"), one.getString("error").startsWith("所有模型均失败: HTTP 503"));
        whole = app.call("Translation", "translateWhole", HI_BYE).data;
        assertEquals("[\"Hi\",\"Bye\"]", whole.getJSONArray("results").toString());
        assertEquals("error", whole.getString("engine"));
    }

    @Test
    public void sentencesThatAreNotJsonAnswerNoResults() throws Exception {
        // Sentences that do not parse as JSON give an empty results array instead of a rejected
        // call.
        JSONObject whole = AppRun.start().call("Translation", "translateWhole", "{\"sentences\":\"not json\"}").data;
        assertEquals(0, whole.getJSONArray("results").length());
        assertEquals("error", whole.getString("engine"));
    }
}
