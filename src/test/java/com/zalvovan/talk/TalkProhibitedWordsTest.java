/*
 * Tests the prohibited-word filter under Robolectric. Each test builds a fresh
 * TalkProhibitedWords, calls init and checks what convert returns. The cases are whole-word
 * English masking, masking inside Korean words, a mark character taken from the session, empty,
 * null and missing-file input, and a word file served by a local HTTP server that replaces the
 * bundled list. setUp registers an activity before each test, and tearDown clears the two session
 * URLs the tests set, since SessionImpl is a single shared instance.
 */
package com.zalvovan.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkProhibitedWordsTest {

    /**
     * Used to read and record the downloaded word file's name through TalkDataManager.
     */
    private Context context;

    @Before
    public void setUp() {
        ActivityManager.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        context = ActivityManager.getInstance().getApplicationContext();
    }

    @After
    public void tearDown() {
        // Resetting to null keeps a custom mark or word URL from reaching the next test.
        SessionImpl.getInstance().setUrl("talkProhibitedMark", null);
        SessionImpl.getInstance().setUrl("prohibitedWordsStates_en", null);
    }

    /**
     * Every test goes through init before convert.
     */
    private static TalkProhibitedWords load() {
        TalkProhibitedWords words = new TalkProhibitedWords();
        words.init();
        return words;
    }

    @Test
    public void englishMasksWholeWordsOnly() {
        // Each masked word keeps its length (idiot 5, STUPID 6) regardless of case, and
        // punctuation stays. Idiotic and stupidity pass because only whole words match.
        assertEquals("You *****, you ******! idiotic stupidity", load().convert("You idiot, you STUPID! idiotic stupidity", "en"));
    }

    @Test
    public void koreanMasksInsideWords() {
        // the device is English: convert loads the words of the language it is given
        TalkProhibitedWords words = load();
        // Korean words are masked inside longer words: two stars inside 너바보야, three for 멍청이. The
        // English idiot passes because only the Korean list is loaded for ko.
        assertEquals("너**야, ***", words.convert("너바보야, 멍청이", "ko"));
        assertEquals("idiot", words.convert("idiot", "ko"));
    }

    @Test
    public void sessionMarkIsUsed() {
        // The session's talkProhibitedMark replaces the star, so the four letters of jerk become
        // ####.
        SessionImpl.getInstance().setUrl("talkProhibitedMark", "#");
        assertEquals("#### off", load().convert("jerk off", "en"));
    }

    @Test
    public void emptyTextAndMissingFileAreHarmless() {
        // a recorded word file that is gone falls back to the bundled words
        TalkDataManager.setProhibitedFileName(context, "gone_en.bin");
        // The name is recorded before load so init meets the missing file.
        TalkProhibitedWords words = load();
        assertEquals("", words.convert("", "en"));
        // Null comes back as null, not as an empty string.
        assertNull(words.convert(null, "en"));
        assertEquals("*****", words.convert("moron", "en"));
    }

    @Test
    public void downloadedFileReplacesBundledOne() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/words/", exchange -> {
            // CRLF and LF line endings are mixed, and the final assertion shows both apple and
            // kiwi are read.
            byte[] body = "apple\r\nkiwi\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SessionImpl.getInstance().setUrl("prohibitedWordsStates_en",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/words/new_en.bin");
            // the bundled words serve until the English file, fetched in the background, is there
            assertEquals("***** apple", load().convert("idiot apple", "en"));
            // Waits at most 100 × 50 ms = 5 seconds for the file name to be recorded.
            for (int i = 0; i < 100 && TalkDataManager.getProhibitedFileName(context) == null; i++) {
                Thread.sleep(50);
            }
        } finally {
            // Stopping in finally closes the server even when the first assertion fails.
            server.stop(0);
        }

        assertEquals("new_en.bin", TalkDataManager.getProhibitedFileName(context));
        // Idiot now passes, so the downloaded list replaces the bundled one instead of adding to
        // it; apple and kiwi get five and four stars.
        assertEquals("idiot ***** ****", load().convert("idiot apple kiwi", "en"));
    }
}
