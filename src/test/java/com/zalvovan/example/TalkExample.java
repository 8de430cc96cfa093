/*
 * Runs the library end to end inside a Robolectric activity and prints each result instead of
 * asserting it. It first registers the activity with ActivityManager. It then sends spam-policy
 * and block-user actions through TalkConfiguration.execute while a listener prints events. Next it
 * masks a text with TalkProhibitedWords, once with the bundled words and, when a word URL is
 * given, again after the download. Finally it answers an AgeDialog by picking a date and clicking
 * OK. The system properties language, text and wordsUrl steer the word-filter part.
 */
package com.zalvovan.example;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Looper;

import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkConfiguration.Action;
import com.zalvovan.TalkConfiguration.SpamPolicy;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.talk.TalkDataManager;
import com.zalvovan.talk.TalkProhibitedWords;
import com.zalvovan.uiview.tos.coppa.AgeDialog;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example: a host that uses the library, with Robolectric as Android. README.md tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkExample {

    /**
     * Prints whatever execute returns for the action, labelled by name; the query actions below
     * pass null options.
     */
    private static void run(String name, int action, Map<String, Object> options) {
        System.out.println(name + " -> processing code " + TalkConfiguration.execute(action, options));
    }

    @Test
    public void main() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().setActivity(activity);

        // Every event raised by the calls below is printed with its type and data until the
        // listener is removed after the blocked-users query.
        TalkConfiguration.setTalkConfigurationListener((type, data) -> System.out.println("  event " + type + " " + data));
        // Policy number 1 is the one the next call applies to room lobby through its PolicyNumber
        // key.
        run("set spam policy 1", Action.SET_SPAM_POLICIES, Map.of("SpamPolicies", List.of(new SpamPolicy(1, 10, 2))));
        run("apply it to room lobby", Action.APPLY_SPAM_POLICY_TO_ROOM, Map.of("RoomId", "lobby", "PolicyNumber", 1));
        run("rooms", Action.GET_SPAM_POLICY_TO_ROOM, null);
        Talk.TalkUser user = new Talk.TalkUser(new JSONObject().put("UserId", "troll"));
        run("block troll", Action.BLOCK_USER, Map.of("TalkUser", user));
        run("blocked users", Action.GET_BLOCK_USERS, null);
        TalkConfiguration.removeTalkConfigurationListener();

        // The string is built left to right, so the three add() results print in call order.
        SpamPolicy policy = new SpamPolicy(1, 10, 2);
        System.out.println("policy 1 passes three messages: " + policy.add() + " " + policy.add() + " " + policy.add());

        // Without a wordsUrl property the session URL is set to null and the download wait and
        // second filter are skipped.
        String language = System.getProperty("language", "en");
        String text = System.getProperty("text", "You idiot");
        String wordsUrl = System.getProperty("wordsUrl");
        // The key is built from the language, so en gives prohibitedWordsStates_en, the same key
        // the word tests set.
        SessionImpl.getInstance().setUrl("prohibitedWordsStates_" + language, wordsUrl);
        TalkProhibitedWords words = new TalkProhibitedWords();
        words.init();
        System.out.println("masked: " + words.convert(text, language));
        // the session's word file is fetched in the background; the next filter loads it
        for (int i = 0; wordsUrl != null && i < 50 && TalkDataManager.getProhibitedFileName(activity) == null; i++) {
            // Waits at most 50 × 100 ms = 5 seconds; if that runs out the file name prints as
            // null.
            Thread.sleep(100);
        }
        if (wordsUrl != null) {
            words = new TalkProhibitedWords();
            words.init();
            System.out.println("masked with " + TalkDataManager.getProhibitedFileName(activity) + ": " + words.convert(text, language));
        }

        // The second argument is null here, while the tests pass a Calendar for today; the
        // callback returns Unit.INSTANCE because it is a Kotlin function called from Java.
        new AgeDialog(activity, null, age -> {
            System.out.println("age: " + age);
            return Unit.INSTANCE;
        }).show();
        // Idling the main looper lets the dialog show before getLatestDialog looks for it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 4 picks May.
        dialog.updateDate(2010, 4, 20);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling again runs the click's callback, which prints the age.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
