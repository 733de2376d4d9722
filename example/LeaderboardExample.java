import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.R;
import com.galtalix.libserver.leadersboard.AFLeadersboardDialog;
import com.galtalix.market.AdsService;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * The short example: a game's part, run under Robolectric, the Android host here. It starts the
 * game server's stand-in with the data in stubs/, points the library at it, starts AdsService,
 * opens the leaderboard and prints what it shows once loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardExample {
    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(0, Paths.get("stubs/gameserver/scores.txt"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's id, one of the players in the stand-in's data.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "player-7");

        AFServerLib.SERVER_URL = "http://127.0.0.1:" + server.getPort() + "/";
        AFServerLib.init(activity);
        activity.startService(new Intent(activity, AdsService.class));
        // Android creates the service that the game starts; here the host, Robolectric, does.
        Robolectric.buildService(AdsService.class).create();

        AFLeadersboardDialog dialog = new AFLeadersboardDialog(activity, AFLeadersboardDialog.LeadersBoardStyle.Blue, AFServerLib.ScoreMode.Classic);
        dialog.show();
        View warning = dialog.findViewById(R.id.af_leadersboard_txt_inet_warning);
        for (int n = 0; n < 1000 && !dialog.findViewById(R.id.leadersboard_radio_today).isEnabled() && warning.getVisibility() != View.VISIBLE; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ListView list = (ListView) dialog.findViewById(R.id.af_leadersboard_main_list);
        ListAdapter rows = list.getAdapter();
        System.out.println("Leaderboard, Today:" + text(rows.getView(0, null, list), R.id.af_leadersboard_head_txt_title));
        for (int i = 1; i < rows.getCount() - 1; i++) {
            View row = rows.getView(i, null, list);
            System.out.println(String.format("%4s  %-12s %12s", text(row, R.id.af_leadersboard_item_txt_place),
                    text(row, R.id.af_leadersboard_item_txt_name), text(row, R.id.af_leadersboard_item_txt_score)));
        }
        View window = dialog.getWindow().getDecorView();
        if (window.findViewById(R.id.af_leadersboard_fr_userscore).getVisibility() == View.VISIBLE) {
            System.out.println("Your place: " + text(window, R.id.af_leadersboard_txt_userplace) + ", "
                    + text(window, R.id.af_leadersboard_txt_username) + ", " + text(window, R.id.af_leadersboard_txt_userscore));
        }
        if (warning.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) warning).getText());
        }
        server.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
