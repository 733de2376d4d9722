package com.galtalix.common_utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title whose content is the given layout, set in the constructor so that
 * subclasses can look its views up right after super.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context, int layoutId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
    }
}
