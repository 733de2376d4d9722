/*
 * Drives AFLeadersboardDialog against a local GameServer under Robolectric. open starts the server
 * for one device id and data file, shows the dialog and idles the main looper until the Today tab
 * is enabled again, which these tests take as the end of a fetch. The helpers read what the dialog
 * shows: the list's head and foot, and each data row, with a star for the highlighted one.
 * AFServerLib reads SERVER_URL at every request, so tests change it between requests to make a
 * single fetch fail.
 */
package com.galtalix.libserver.leadersboard;

import static com.galtalix.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalix.TestServer;
import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.R;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AFLeadersboardDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private GameServer server;
    private AFLeadersboardDialog dialog;

    @After
    public void stopServer() {
        // theLeadersButtonShowsItsArt never opens a server, so server can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    private void open(String user, Path data) throws Exception {
        server = TestServer.start(activity, user, data);
        dialog = new AFLeadersboardDialog(activity, AFLeadersboardDialog.LeadersBoardStyle.Blue, AFServerLib.ScoreMode.Classic);
        dialog.show();
        waitUntilLoaded();
    }

    private void waitUntilLoaded() throws InterruptedException {
        // The tabs are disabled while a fetch is pending, as
        // tabsFetchTheirRangeAndTheSelectedTabAsksNothing asserts, so an enabled Today tab marks
        // the end of loading; waitFor fails the test after ten seconds.
        waitFor(() -> view(R.id.leadersboard_radio_today).isEnabled());
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The list's head, its first view, and foot, its last. */
    private View headOrFoot(boolean head) {
        ListView list = (ListView) view(R.id.af_leadersboard_main_list);
        // The adapter counts the head and foot together with the rows, so position 0 is the head
        // and getCount() - 1 is the foot.
        return list.getAdapter().getView(head ? 0 : list.getAdapter().getCount() - 1, null, list);
    }

    private String head() {
        return ((TextView) headOrFoot(true).findViewById(R.id.af_leadersboard_head_txt_title)).getText().toString();
    }

    /** Each row as the list shows it: "place name score", the user's marked with a star. */
    private List<String> rows() {
        ListView list = (ListView) view(R.id.af_leadersboard_main_list);
        // Unwrapping the HeaderViewListAdapter leaves only the data rows, so position 0 is the
        // first player rather than the head.
        LeadersAdapter adapter = (LeadersAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row counts as highlighted when its name frame's background shares its constant
            // state with the leaderboard_11_2 drawable.
            boolean highlighted = row.findViewById(R.id.af_leadersboard_item_fr_name).getBackground().getConstantState()
                    == activity.getDrawable(R.drawable.leaderboard_11_2).getConstantState();
            rows.add((highlighted ? "*" : "") + ((TextView) row.findViewById(R.id.af_leadersboard_item_txt_place)).getText() + " "
                    + ((TextView) row.findViewById(R.id.af_leadersboard_item_txt_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.af_leadersboard_item_txt_score)).getText());
        }
        return rows;
    }

    @Test
    public void opensOnTodayWithTheFirstPageAndTheUsersFrame() throws Exception {
        open("player-7", TestServer.SCORES);

        // The latest toast after opening is the dialog's notice of how often the scores refresh.
        assertEquals("Leaderboard score gets updated every 30 min.", ShadowToast.getTextOfLatestToast());
        // Today starts selected: its text color is the one the Week tab takes once it is selected,
        // and Week's is the one Today takes then.
        assertEquals(0xfffffff0, ((TextView) view(R.id.leadersboard_radio_today)).getCurrentTextColor());
        assertEquals(0xffa0a0a0, ((TextView) view(R.id.leadersboard_radio_week)).getCurrentTextColor());
        assertEquals(" 8 Players ", head());
        // The first page holds five rows, places 1 to 5, and player-7's row at place 3 is the
        // starred one.
        assertEquals(List.of("1 Ace 2,450,000", "2 Blaze 1,890,000", "*3 You (YOU) 1,234,567", "4 Comet 1,100,000", "5 Dash 760,000"), rows());
        assertEquals(View.VISIBLE, view(R.id.af_leadersboard_fr_userscore).getVisibility());
        assertEquals("You", text(R.id.af_leadersboard_txt_username));
        assertEquals("3", text(R.id.af_leadersboard_txt_userplace));
        assertEquals("1,234,567", text(R.id.af_leadersboard_txt_userscore));
        assertEquals(View.GONE, view(R.id.af_leadersboard_pb_main).getVisibility());
    }

    @Test
    public void loadMoreAppendsTheNextPageAndHidesOnceAllAreLoaded() throws Exception {
        open("player-7", TestServer.SCORES);
        View loadMore = headOrFoot(false).findViewById(R.id.af_leadersboard_foot_fr_loadmore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        String up = AFServerLib.SERVER_URL;
        // Each URL is built from SERVER_URL at request time, so this redirects only the next page
        // request while the dialog stays open.
        AFServerLib.SERVER_URL = up + "missing/";
        loadMore.performClick();
        waitUntilLoaded();
        assertEquals("a failed page can be asked again", View.VISIBLE, loadMore.getVisibility());
        assertEquals(View.GONE, headOrFoot(false).findViewById(R.id.af_leadersboard_foot_fr_progress).getVisibility());

        AFServerLib.SERVER_URL = up;
        loadMore.performClick();
        waitUntilLoaded();

        // After the retry the three remaining players, places 6 to 8, follow the first five; all 8
        // are then loaded and the foot's Load more is gone.
        assertEquals(List.of("6 Echo 512,000", "7 Flint 300,000", "8 Gale 125,000"), rows().subList(5, 8));
        assertEquals(8, rows().size());
        assertEquals(View.GONE, loadMore.getVisibility());
    }

    @Test
    public void tabsFetchTheirRangeAndTheSelectedTabAsksNothing() throws Exception {
        open("player-7", TestServer.SCORES);

        view(R.id.leadersboard_radio_week).performClick();
        // Checked right after the click, before the looper is idled, so the fetch has not been
        // answered yet.
        assertFalse("tabs wait for the fetch", view(R.id.leadersboard_radio_alltime).isEnabled());
        waitUntilLoaded();
        assertEquals(0xfffffff0, ((TextView) view(R.id.leadersboard_radio_week)).getCurrentTextColor());
        assertEquals(0xffa0a0a0, ((TextView) view(R.id.leadersboard_radio_today)).getCurrentTextColor());
        assertEquals(List.of("1 Hawk 3,100,000", "2 Ace 2,450,000", "3 Dash 2,000,000", "4 Blaze 1,890,000", "5 Ivy 1,500,000"), rows());
        // The user's frame is fetched again for the new range: player-7 is sixth this week, just
        // below the page of five.
        assertEquals("6", text(R.id.af_leadersboard_txt_userplace));

        // Clicking the tab that is already selected leaves the same five rows and shows no
        // progress bar.
        view(R.id.leadersboard_radio_week).performClick();
        assertEquals(5, rows().size());
        assertEquals(View.GONE, view(R.id.af_leadersboard_pb_main).getVisibility());
    }

    @Test
    public void aServerThatIsDownOrFailingShowsTheWarning() throws Exception {
        // A server started and stopped at once leaves a loopback port with nothing listening, so
        // requests to that URL fail to connect.
        TestServer.start(activity, "player-7", TestServer.SCORES).stop();
        String down = AFServerLib.SERVER_URL;
        server = TestServer.start(activity, "player-7", TestServer.SCORES);
        // The first URL fails to connect and the second reaches the running server on a path under
        // missing/; in both cases the dialog must show the warning and hide the list and the
        // progress bar.
        for (String url : new String[] {down, AFServerLib.SERVER_URL + "missing/"}) {
            AFServerLib.SERVER_URL = url;
            dialog = new AFLeadersboardDialog(activity, AFLeadersboardDialog.LeadersBoardStyle.Blue, AFServerLib.ScoreMode.Classic);
            dialog.show();
            waitFor(() -> view(R.id.af_leadersboard_txt_inet_warning).getVisibility() == View.VISIBLE);

            assertEquals(url, View.GONE, view(R.id.af_leadersboard_main_list).getVisibility());
            assertEquals(url, View.GONE, view(R.id.af_leadersboard_pb_main).getVisibility());
        }
    }

    @Test
    public void theCloseButtonDismisses() throws Exception {
        open("player-7", TestServer.SCORES);

        view(R.id.leadersboard_btn_close).performClick();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void aUserWithNoScoreInTheRangeGetsNoFrame() throws Exception {
        // player-11 has no score in today's range, so getScoreByUser passes a null ScoreResult:
        // the frame stays hidden while the list still shows the first page.
        open("player-11", TestServer.SCORES);

        assertEquals(View.GONE, view(R.id.af_leadersboard_fr_userscore).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.af_leadersboard_main_list).getVisibility());
        assertEquals(5, rows().size());
    }

    @Test
    public void overAThousandPlayersShowsTheCap() throws Exception {
        List<String> data = new ArrayList<>();
        // Each line gives user-n the nick Player n and a Classic score of n, so Player 1001 leads
        // with 1,001.
        for (int n = 1; n <= 1001; n++) {
            data.add("score|user-" + n + "|Player " + n + "|Classic|0|" + n);
        }
        Path file = Files.createTempFile("scores", ".txt");
        Files.write(file, data);

        open("user-1", file);

        // With 1001 players the head shows >1000 instead of the count.
        assertEquals(">1000 Players ", head());
        assertEquals("1 Player 1001 1,001", rows().get(0));
    }

    @Test
    public void theLeadersButtonShowsItsArt() {
        // Built from an empty attribute set, the button still takes the button_leadersboard
        // drawable as its background.
        AFLeadersBoardButton button = new AFLeadersBoardButton(activity, Robolectric.buildAttributeSet().build());

        assertEquals(activity.getDrawable(R.drawable.button_leadersboard).getConstantState(), button.getBackground().getConstantState());
    }
}
