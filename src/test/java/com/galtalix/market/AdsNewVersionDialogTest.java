/*
 * Checks AdsNewVersionDialog's texts, icon and buttons under Robolectric, with a local GameServer
 * running for each test so that the actions the dialog tracks are recorded. The helper opens a
 * fresh dialog, clicks one button and asserts that it closed. Tracking runs on background threads,
 * so the tests wait for the server to record each action.
 */
package com.galtalix.market;

import static com.galtalix.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalix.TestServer;
import com.galtalix.libserver.GATracker;
import com.galtalix.libserver.R;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsNewVersionDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("game", 0);
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start(activity, "player-7", TestServer.SCORES);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void click(int button) {
        // These are the same arguments as in the test below: version 2.1, the what's-new text and
        // the package whose store page update opens.
        AdsNewVersionDialog dialog = new AdsNewVersionDialog(activity, prefs, "2.1", "Faster levels.", "com.example.game");
        dialog.show();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsTheNewVersionAndSkipStoresIt() throws Exception {
        Drawable icon = new ColorDrawable(Color.RED);
        // The package's icon is replaced with a known drawable so that the dialog's ImageView can
        // be compared by identity.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), icon);
        AdsNewVersionDialog dialog = new AdsNewVersionDialog(activity, prefs, "2.1", "Faster levels.", "com.example.game");
        dialog.show();

        assertEquals("New version 2.1 available", ((TextView) dialog.findViewById(R.id.news_title)).getText().toString());
        assertEquals("Faster levels.", ((TextView) dialog.findViewById(R.id.news_whats_new)).getText().toString());
        assertEquals(icon, ((ImageView) dialog.findViewById(R.id.news_icon)).getDrawable());
        dialog.findViewById(R.id.news_button_skip).performClick();

        assertFalse(dialog.isShowing());
        // Skip stores skip_version_ followed by the version name in the prefs passed to the
        // dialog.
        assertTrue(prefs.getBoolean("skip_version_2.1", false));
        // waitFor idles the main looper and polls, since trackEvent sends each action from its own
        // thread.
        waitFor(() -> server.getTrackedActions().containsAll(List.of(GATracker.ACTION_NEWS_DIALOG_SHOW,
                GATracker.ACTION_NEWS_DIALOG_SKIP_CLICK, GATracker.ACTION_NEWS_DIALOG_CLOSE)));
    }

    @Test
    public void laterAndCloseOnlyClose() throws Exception {
        click(R.id.news_button_later);
        click(R.id.news_button_close);

        // Later and close store no skip and start no activity, though later is still tracked.
        assertFalse(prefs.contains("skip_version_2.1"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        waitFor(() -> server.getTrackedActions().contains(GATracker.ACTION_NEWS_DIALOG_LATER_CLICK));
    }

    @Test
    public void updateOpensTheStoreOrTheNookLibrary() throws Exception {
        click(R.id.news_button_update);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // By default update opens a store link built from the package name passed to the dialog.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.game", store.getDataString());

        // isNook compares the manufacturer ignoring case, so update now opens a library activity
        // with a media-type extra instead of the store link.
        ShadowBuild.setManufacturer("BarnesAndNoble");
        click(R.id.news_button_update);
        Intent nook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bn.nook.library.LibraryMainActivity", nook.getComponent().getClassName());
        assertEquals("apps", nook.getStringExtra("media.type"));
        waitFor(() -> server.getTrackedActions().contains(GATracker.ACTION_NEWS_DIALOG_UPDATE_CLICK));
    }

    @Test
    public void versionIsHigherComparesAsNumbers() {
        // 2.6 is higher than 2.5 and not the reverse; a version with a non-numeric part, 2.6 beta,
        // is not counted as higher.
        assertTrue(AdsNewVersionDialog.versionIsHigher("2.5", "2.6"));
        assertFalse(AdsNewVersionDialog.versionIsHigher("2.6", "2.5"));
        assertFalse(AdsNewVersionDialog.versionIsHigher("2.5", "2.6 beta"));
    }
}
