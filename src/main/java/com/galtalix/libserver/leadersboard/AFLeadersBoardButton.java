/*
 * A Button that replaces any background given in XML with the fixed leaderboard drawable once the
 * superclass constructor has run.
 */
package com.galtalix.libserver.leadersboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galtalix.libserver.R;

public class AFLeadersBoardButton extends Button {
    public AFLeadersBoardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.button_leadersboard);
    }
}
