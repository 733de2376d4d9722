/*
 * Shows a leaderboard dialog that first asks AFServerLib for the player's own score and the group
 * size for the chosen date range, then fetches the ranking in slices of PAGE_SIZE and appends them
 * to a ListView. A tab click goes to loadingUserData, which clears state through resetValues and
 * sends the user request. Its listener calls loadPageData for the first slice, and each "Load
 * more" click calls loadPage for the next one. The leaders list is shared by reference with
 * LeadersAdapter, so rows change only by adding to or clearing that list and then calling
 * notifyDataSetChanged. currentLastInPage, totalLeadersInGroup and dateRange carry the paging
 * state between these callbacks.
 */
package com.galtalix.libserver.leadersboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalix.common_utils.BaseDialog;
import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AFLeadersboardDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Number of rows asked for per slice: the first request covers 0 to 5, and later ones start
     * one past the last bound.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * Cap on the player count used for paging and in the header: a server total of 2500 pages only
     * up to 1000 and reads ">1000 Players ".
     */
    private static final int MAX_PLAYERS = 1000;

    public enum LeadersBoardStyle {
        Green,
        Blue,
    }

    private TextView textToday, textThisWeek, textAllTime;
    private ListView mainList;

    private ProgressBar mainProgress;
    private TextView connectionWarning;
    /**
     * Upper bound of the last slice that loaded successfully, or 0 before any; loadPage starts the
     * next request one past it.
     */
    private int currentLastInPage = 0;
    /**
     * Server total for the current range, capped at MAX_PLAYERS; it stays 0 after resetValues
     * until the user-score reply arrives.
     */
    private int totalLeadersInGroup = 0;
    /**
     * Range currently shown; it is null until the first load, so the first loadingUserData call
     * always fetches.
     */
    private AFServerLib.DateRange dateRange = null;
    private AFServerLib.ScoreMode scoreMode;

    private TextView headPlayersCount;
    private LinearLayout loadMoreFrame;
    private LinearLayout loadMoreProgress;
    private LinearLayout userFrame;
    private TextView userFramePlaceText;
    private TextView userFrameScoreText;


    private TextView userFrameNameText;

    private LeadersAdapter adapter;
    /**
     * The same list instance is handed to the adapter by setData, so it is cleared and filled in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<AFServerLib.ScoreResult> leaders;
    private AFServerLib.ScoreResult userScore;


    /**
     * The loadingUserData call near the end comes after the tab views, progress bar, warning text,
     * list and adapter are set up, because it uses them right away.
     */
    public AFLeadersboardDialog(Context context, LeadersBoardStyle boardStyle, AFServerLib.ScoreMode scoreMode) {
        // Kindle Fire HD devices get their own dialog layout.
        super(context, AFServerLib.isKindleFireHD() ? R.layout.af_leadersboard_dialog_kfhd : R.layout.af_leadersboard_dialog);

        // The blue style is always used, whatever style was requested
        LeadersBoardStyle style = LeadersBoardStyle.Blue;
        this.scoreMode = scoreMode;
        setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();

        findViewById(R.id.leadersboard_btn_close).setOnClickListener(this);

        leaders = new ArrayList<AFServerLib.ScoreResult>();
        adapter = new LeadersAdapter(inflater, style);
        adapter.setData(leaders);

        View head = null;
        View foot = null;
        switch (style) {
            case Green: {
                head = inflater.inflate(R.layout.af_leadersboard_head_green, null, false);
                foot = inflater.inflate(R.layout.af_leadersboard_foot_green, null, false);
                break;
            }
            case Blue: {
                head = inflater.inflate(R.layout.af_leadersboard_head, null, false);
                foot = inflater.inflate(R.layout.af_leadersboard_foot, null, false);
                break;
            }
        }

        headPlayersCount = (TextView) head.findViewById(R.id.af_leadersboard_head_txt_title);

        loadMoreFrame = (LinearLayout) foot.findViewById(R.id.af_leadersboard_foot_fr_loadmore);
        loadMoreFrame.setOnClickListener(this);
        // The footer controls stay hidden until a slice reply shows whether more rows remain.
        loadMoreFrame.setVisibility(View.GONE);
        loadMoreProgress = (LinearLayout) foot.findViewById(R.id.af_leadersboard_foot_fr_progress);
        loadMoreProgress.setVisibility(View.GONE);

        mainProgress = (ProgressBar) findViewById(R.id.af_leadersboard_pb_main);
        mainProgress.setVisibility(View.GONE);
        connectionWarning = (TextView) findViewById(R.id.af_leadersboard_txt_inet_warning);
        connectionWarning.setVisibility(View.GONE);

        mainList = (ListView) findViewById(R.id.af_leadersboard_main_list);
        mainList.setCacheColorHint(Color.TRANSPARENT);
        // Header and footer are added as non-selectable list rows, so they scroll with the leaders
        // instead of sitting outside the list.
        mainList.addHeaderView(head, null, false);
        mainList.addFooterView(foot, null, false);
        mainList.setAdapter(adapter);
        // Always-scroll transcript mode moves the list to its bottom when the data changes, so a
        // newly appended slice comes into view.
        mainList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        textToday = (TextView) findViewById(R.id.leadersboard_radio_today);
        textThisWeek = (TextView) findViewById(R.id.leadersboard_radio_week);
        textAllTime = (TextView) findViewById(R.id.leadersboard_radio_alltime);
        textToday.setOnClickListener(this);
        textThisWeek.setOnClickListener(this);
        textAllTime.setOnClickListener(this);

        // dateRange is still null here, so this first call always sends a request.
        loadingUserData(AFServerLib.DateRange.Today);

        userFrame = (LinearLayout) findViewById(R.id.af_leadersboard_fr_userscore);
        userFrame.setVisibility(View.GONE);
        userFramePlaceText = (TextView) findViewById(R.id.af_leadersboard_txt_userplace);
        userFrameScoreText = (TextView) findViewById(R.id.af_leadersboard_txt_userscore);
        userFrameNameText = (TextView) findViewById(R.id.af_leadersboard_txt_username);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shown each time the dialog starts, not only the first time.
        Toast.makeText(getContext(), "Leaderboard score gets updated every 30 min.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches by view id: the footer frame loads the next slice, the close button dismisses the
     * dialog, and each tab reloads data for its range.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.af_leadersboard_foot_fr_loadmore) {
            loadPage();
        } else if (view.getId() == R.id.leadersboard_btn_close) {
            dismiss();
        } else if (view.getId() == R.id.leadersboard_radio_today) {
            loadingUserData(AFServerLib.DateRange.Today);
        } else if (view.getId() == R.id.leadersboard_radio_week) {
            loadingUserData(AFServerLib.DateRange.ThisWeek);
        } else if (view.getId() == R.id.leadersboard_radio_alltime) {
            loadingUserData(AFServerLib.DateRange.AllTime);
        }
    }

    /**
     * Swaps the "Load more" frame for its spinner, so the footer cannot ask for the same slice
     * again while one is pending.
     */
    private void loadPage() {
        loadMoreFrame.setVisibility(View.GONE);
        loadMoreProgress.setVisibility(View.VISIBLE);
        // The end is capped at the total: with 8 players and a first slice ending at 5, this asks
        // for 6 to 8, and the reply then hides "Load more" because 8 is not below 8.
        int to = currentLastInPage + 1 + PAGE_SIZE > totalLeadersInGroup ? totalLeadersInGroup : currentLastInPage + 1 + PAGE_SIZE;
        loadPageData(currentLastInPage + 1, to, dateRange);
    }

    /**
     * Highlights the chosen tab, then reloads only when the range differs from the one shown, so
     * tapping the active tab just recolors it.
     */
    private void loadingUserData(final AFServerLib.DateRange loadDateRange) {

        if (loadDateRange == AFServerLib.DateRange.Today) {
            // The selected tab gets the light color and the other two turn gray.
            textToday.setTextColor(0xfffffff0);
            textThisWeek.setTextColor(0xffa0a0a0);
            textAllTime.setTextColor(0xffa0a0a0);
        } else if (loadDateRange == AFServerLib.DateRange.ThisWeek) {
            textToday.setTextColor(0xffa0a0a0);
            textThisWeek.setTextColor(0xfffffff0);
            textAllTime.setTextColor(0xffa0a0a0);
        } else if (loadDateRange == AFServerLib.DateRange.AllTime) {
            textToday.setTextColor(0xffa0a0a0);
            textThisWeek.setTextColor(0xffa0a0a0);
            textAllTime.setTextColor(0xfffffff0);
        }

        if (!loadDateRange.equals(dateRange)) {
            // The range tabs are disabled while loading and are enabled again when a slice reply
            // reaches loadPageData.
            setButtonEnable(false);
            mainProgress.setVisibility(View.VISIBLE);

            dateRange = loadDateRange;
            // State is cleared right after dateRange changes, so the old range's rows and user
            // score disappear before the new reply arrives.
            resetValues();

            AFServerLib.getInstance().getScoreByUser(loadDateRange, scoreMode);
            AFServerLib.getInstance().setScoreByUserListener(new AFServerLib.ReceiveScoreByUserListener() {
                @Override
                public void onScoreByUser(AFServerLib.ResultCode resultCode, AFServerLib.ScoreResult scoreResult, int total) {

                    // A network or server failure hides the list and shows the connection warning;
                    // any other result code changes nothing here.
                    if (resultCode == AFServerLib.ResultCode.NetworkError || resultCode == AFServerLib.ResultCode.ServerError) {
                        mainList.setVisibility(View.GONE);
                        connectionWarning.setVisibility(View.VISIBLE);
                        mainProgress.setVisibility(View.GONE);
                    } else if (resultCode == AFServerLib.ResultCode.OK) {
                        mainList.setVisibility(View.VISIBLE);
                        connectionWarning.setVisibility(View.GONE);
                        userScore = scoreResult;
                        setUserScore(userScore);
                        adapter.setUserScore(userScore);

                        // A total of 2500 becomes 1000 for paging and shows ">1000 Players ",
                        // while a total of 37 stays 37 and shows " 37 Players ".
                        totalLeadersInGroup = total > MAX_PLAYERS ? MAX_PLAYERS : total;

                        String text = total > MAX_PLAYERS ? ">" + MAX_PLAYERS + " Players " : " " + totalLeadersInGroup + " Players ";
                        headPlayersCount.setText(text);

                        // The first slice starts at 0 and ends at PAGE_SIZE, or at the total if
                        // that is smaller, so 3 players give a request for 0 to 3.
                        int to = totalLeadersInGroup > PAGE_SIZE ? PAGE_SIZE : totalLeadersInGroup;
                        loadPageData(0, to, loadDateRange);
                    }

                }
            });
        }
    }

    /**
     * Asks for one slice of group scores; on OK it records "to" as the new last bound, appends the
     * rows to the shared list, and shows "Load more" only while "to" is below totalLeadersInGroup.
     */
    private void loadPageData(int from, final int to, final AFServerLib.DateRange loadDateRange) {
        setButtonEnable(false);
        AFServerLib.getInstance().getGroupScore(from, to, dateRange, scoreMode);
        AFServerLib.getInstance().setScoreByGroupListener(new AFServerLib.ReceiveScoreByGroupListener() {
            @Override
            public void onScoreByGroup(AFServerLib.ResultCode resultCode, List<AFServerLib.ScoreResult> listScores) {
                if (resultCode == AFServerLib.ResultCode.OK) {
                    // This is updated only on success, so clicking "Load more" after a failure
                    // asks for the same slice again.
                    currentLastInPage = to;
                    mainProgress.setVisibility(View.GONE);
                    loadMoreProgress.setVisibility(View.GONE);

                    if (to < totalLeadersInGroup) {
                        loadMoreFrame.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreFrame.setVisibility(View.GONE);
                    }

                    for (AFServerLib.ScoreResult res : listScores) {
                        leaders.add(res);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A failed page hides the spinners and offers "Load more" again to retry it.
                    mainProgress.setVisibility(View.GONE);
                    loadMoreProgress.setVisibility(View.GONE);
                    loadMoreFrame.setVisibility(View.VISIBLE);
                }
                // The range tabs come back after either outcome.
                setButtonEnable(true);
            }
        });
    }

    /**
     * Hides the user panel when there is no score; otherwise it fills in the nick, the place and a
     * US-grouped score, for example 1234567 as "1,234,567".
     */
    private void setUserScore(AFServerLib.ScoreResult scoreResult) {

        if (scoreResult == null) {
            userFrame.setVisibility(View.GONE);
        } else {
            userFrame.setVisibility(View.VISIBLE);

            userFrameNameText.setText(scoreResult.nick);

            String posScoreText = Integer.toString(scoreResult.position);
            // Long places shrink the text: "12345" has 5 digits and gets size 20, while places of
            // 8 or more digits keep whatever size was set last.
            if (posScoreText.length() <= 4) {
                userFramePlaceText.setTextSize(25.0f);
            } else if (posScoreText.length() == 5) {
                userFramePlaceText.setTextSize(20.0f);
            } else if (posScoreText.length() == 6) {
                userFramePlaceText.setTextSize(17.0f);
            } else if (posScoreText.length() == 7) {
                userFramePlaceText.setTextSize(15.0f);
            }
            userFramePlaceText.setText(posScoreText);
            userFrameScoreText.setText(NumberFormat.getNumberInstance(Locale.US).format(scoreResult.score));
        }
    }

    /**
     * Clears the paging counters and empties the shared list in place; notifyDataSetChanged makes
     * the list drop the old rows at once.
     */
    private void resetValues() {
        totalLeadersInGroup = 0;
        currentLastInPage = 0;
        leaders.clear();

        userScore = null;
        adapter.setUserScore(userScore);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the three range tabs are toggled; the close button and the "Load more" frame stay
     * clickable.
     */
    private void setButtonEnable(boolean enable) {
        textToday.setEnabled(enable);
        textThisWeek.setEnabled(enable);
        textAllTime.setEnabled(enable);
    }
}
