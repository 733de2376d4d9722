/*
 * Supplies leaderboard rows to a ListView from a list that the dialog owns and fills in place.
 * Each row shows the place, the nick and a grouped score, and the row matching the stored user
 * score gets " (YOU)" and highlighted backgrounds. Row views are inflated only when no recycled
 * view is given, and their child views are cached in a Holder tag and rebound on each getView
 * call.
 */
package com.galtalix.libserver.leadersboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LeadersAdapter extends BaseAdapter {
    /**
     * Groups digits in threes with no fraction part, so 1234567 formats as "1,234,567"; the
     * grouping symbol comes from the default locale.
     */
    static final String PATTERN = ",###";

    private LayoutInflater inflater;
    private final AFLeadersboardDialog.LeadersBoardStyle boardStyle;

    private ArrayList<AFServerLib.ScoreResult> leaders;
    private AFServerLib.ScoreResult userScore = null;
    private DecimalFormat formatter;

    public LeadersAdapter(LayoutInflater inflater, AFLeadersboardDialog.LeadersBoardStyle boardStyle) {
        super();
        this.inflater = inflater;
        this.boardStyle = boardStyle;
        formatter = new DecimalFormat(PATTERN);
        formatter.setDecimalSeparatorAlwaysShown(false);
        // At least one integer digit is always printed, so a score of 0 shows as "0".
        formatter.setMinimumIntegerDigits(1);
    }

    /**
     * The value may be null, and then no row is marked as the user's.
     */
    public void setUserScore(AFServerLib.ScoreResult scoreResult) {
        this.userScore = scoreResult;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to it show after
     * notifyDataSetChanged; it must be called before the list asks for rows, because getCount
     * reads it.
     */
    public void setData(ArrayList<AFServerLib.ScoreResult> leaders) {
        this.leaders = leaders;
    }

    @Override
    public int getCount() {
        return leaders.size();
    }

    @Override
    public Object getItem(int i) {
        return leaders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row index doubles as the item id.
        return i;
    }

    /**
     * Reuses convertView when one is given; otherwise it inflates a row for the board style and
     * stores a Holder with its child views as the tag.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();

            switch (boardStyle) {
                case Green: {
                    convertView = inflater.inflate(R.layout.af_leadersboard_item_green, null, false);
                    break;
                }
                case Blue: {
                    // Kindle Fire HD devices get their own Blue row layout.
                    convertView = inflater.inflate(AFServerLib.isKindleFireHD() ? R.layout.af_leadersboard_item_kfhd : R.layout.af_leadersboard_item, null, false);
                    break;
                }
            }

            holder.placeFrame = (FrameLayout) convertView.findViewById(R.id.af_leadersboard_item_fr_place);
            holder.placeLabel = (TextView) convertView.findViewById(R.id.af_leadersboard_item_txt_place);
            holder.nameFrame = (FrameLayout) convertView.findViewById(R.id.af_leadersboard_item_fr_name);
            holder.nameLabel = (TextView) convertView.findViewById(R.id.af_leadersboard_item_txt_name);
            holder.scoreLabel = (TextView) convertView.findViewById(R.id.af_leadersboard_item_txt_score);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Bind the data efficiently with the holder
        AFServerLib.ScoreResult scoreResult = leaders.get(i);

        boolean isUser = false;
        // A row counts as the user's when both its place and its score match the user's, without
        // comparing the nick; with a null user score no row is marked.
        if (userScore != null) {
            if (scoreResult.position == userScore.position && scoreResult.score == userScore.score)
                isUser = true;
        }

        if (isUser) {
            holder.placeLabel.setText(Integer.toString(scoreResult.position));
            holder.nameLabel.setText(scoreResult.nick + " (YOU)");
            holder.scoreLabel.setText(formatter.format(scoreResult.score));

            switch (boardStyle) {
                case Green: {
                    holder.placeFrame.setBackgroundResource(R.drawable.leaderboard_9_1);
                    holder.nameFrame.setBackgroundResource(R.drawable.leaderboard_9_2);
                    break;
                }
                case Blue: {
                    holder.placeFrame.setBackgroundResource(R.drawable.leaderboard_11_1);
                    holder.nameFrame.setBackgroundResource(R.drawable.leaderboard_11_2);
                    break;
                }
            }
        } else {
            holder.placeLabel.setText(Integer.toString(scoreResult.position));
            holder.nameLabel.setText(scoreResult.nick);
            holder.scoreLabel.setText(formatter.format(scoreResult.score));

            // Backgrounds are set on every bind because a recycled view may still carry the
            // highlight from the user row it showed before.
            switch (boardStyle) {
                case Green: {
                    holder.placeFrame.setBackgroundResource(R.drawable.leaderboard_8_1);
                    holder.nameFrame.setBackgroundResource(R.drawable.leaderboard_8_2);
                    break;
                }
                case Blue: {
                    holder.placeFrame.setBackgroundResource(R.drawable.leaderboard_10_1);
                    holder.nameFrame.setBackgroundResource(R.drawable.leaderboard_10_2);
                    break;
                }
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that rebinding skips findViewById.
     */
    class Holder {
        FrameLayout placeFrame;
        TextView placeLabel;
        FrameLayout nameFrame;
        TextView nameLabel;
        TextView scoreLabel;
    }
}
