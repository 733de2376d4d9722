/*
 * Checks the Android helpers of UnityMessaging under Robolectric by pointing the static
 * UnityPlayer.currentActivity at a real test activity and inspecting the intents it starts. The
 * SMS test shows that the result tracks whether any installed activity can handle the message
 * intent. The mail and share tests show that each is wrapped in a chooser. The last test covers
 * how testCrash behaves with and without an activity.
 */
package com.galtalix.unitymessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityMessagingTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity, already
     * driven through setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void leaveUnity() {
        // The static is shared by all tests, and testCrash's first assertion relies on it being
        // null.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void openSMSAppIsFalseOnlyWhenNoAppHandlesIt() throws Exception {
        UnityPlayer.currentActivity = activity;
        // With this flag, Robolectric makes startActivity fail when no registered activity matches
        // the intent, so the call below is expected to return false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(UnityMessaging.openSMSApp("5550100", "Beat my score"));

        // This registers an activity with a VIEW filter for the mms-sms type, and the next
        // assertion expects the SMS intent to resolve to it.
        ComponentName messages = new ComponentName("com.example.sms", "com.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android-dir/mms-sms");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messages, filter);
        assertTrue(UnityMessaging.openSMSApp("5550100", "Beat my score"));

        // Pops the intent recorded by startActivity, which carries the number as "address" and the
        // text as "sms_body".
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("5550100", sms.getStringExtra("address"));
        assertEquals("Beat my score", sms.getStringExtra("sms_body"));
    }

    @Test
    public void mailAndShareStartAChooser() {
        UnityPlayer.currentActivity = activity;

        assertTrue(UnityMessaging.openEmailApp("Hi", "Play with me", "friend@example.com"));
        // The started intent is a chooser, and the mail intent is its EXTRA_INTENT, with the
        // recipient as the first array entry.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(UnityMessaging.share("Share my score", "I scored 1,234,567"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share my score", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The title goes on the chooser itself, while the text goes on the wrapped share intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I scored 1,234,567", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void testCrashThrowsOnlyWithAnActivityAndCrittercismStarts() {
        // No activity is set here, so testCrash is expected to return false rather than throw.
        assertFalse(UnityMessaging.testCrash());

        UnityPlayer.currentActivity = activity;
        assertThrows(ArrayIndexOutOfBoundsException.class, UnityMessaging::testCrash);
        // This runs against the Crittercism stub, which only logs the app id.
        assertTrue(UnityMessaging.initCrittercism("app-id"));
    }
}
