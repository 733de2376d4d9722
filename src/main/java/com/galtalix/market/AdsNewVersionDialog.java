/*
 * Shows an update prompt for a newer app version and reacts to its four buttons. The constructor
 * builds the untitled window, fills the title, the release notes and the app icon, and registers
 * the dialog as the click listener of every button. onClick records one analytics event per
 * button, then stores a skip flag, opens a store page, or just dismisses. onStop reports a close
 * event however the dialog went away. versionIsHigher is a static comparison that nothing in this
 * class calls.
 */
package com.galtalix.market;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.GATracker;
import com.galtalix.libserver.R;

public class AdsNewVersionDialog extends Dialog implements OnClickListener {
    private Context context;
    private SharedPreferences settings;
    private String newVersion, gameId;

    /**
     * Compares both strings as floats, so "1.5" against "1.6" gives true and "2.0" against "2.0"
     * gives false; a string that does not parse, or a null, lands in a catch block and the method
     * returns false.
     */
    public static boolean versionIsHigher(String currentVersion, String newVersion) {
        boolean res = false;
        try {
            if(Float.parseFloat(currentVersion) < Float.parseFloat(newVersion)) {
                res = true;
            }
        } catch (NumberFormatException ex) {
        } catch (Exception ext) {
        }
        return res;
    }

    /**
     * All setup sits in one try, so a failure such as a missing view id (a null from findViewById)
     * leaves the dialog partly built and only prints the stack trace.
     */
    public AdsNewVersionDialog(Context context, SharedPreferences settings, String newVersion, String whatsNew, String gameId) {
        super(context);
        try {
            this.context = context;
            this.settings = settings;
            this.newVersion = newVersion;
            this.gameId = gameId;
            AFServerLib.getInstance().trackEvent(GATracker.ACTION_NEWS_DIALOG_SHOW);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            // requestWindowFeature must run before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(R.drawable.transparent);

            setContentView(R.layout.news);
            TextView title = (TextView) findViewById(R.id.news_title);
            title.setText("New version " + newVersion + " available");

            // whats new
            TextView text = (TextView) findViewById(R.id.news_whats_new);
            text.setText(whatsNew);

            // The icon lookup has its own try, so a failed lookup still lets the button listeners
            // below be registered.
            try {
                ((ImageView) findViewById(R.id.news_icon)).setImageDrawable(context.getPackageManager().getApplicationIcon(context.getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            findViewById(R.id.news_button_skip).setOnClickListener(this);
            findViewById(R.id.news_button_later).setOnClickListener(this);
            findViewById(R.id.news_button_update).setOnClickListener(this);
            findViewById(R.id.news_button_close).setOnClickListener(this);
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }

    public void onClick(View v) {
        try {
            // Skip writes a per-version flag, for example the key "skip_version_2.1" when
            // newVersion is "2.1", and commits it synchronously before dismissing.
            if(v.getId() == R.id.news_button_skip) {
                AFServerLib.getInstance().trackEvent(GATracker.ACTION_NEWS_DIALOG_SKIP_CLICK);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("skip_version_" + newVersion, true);
                editor.commit();

                dismiss();
            } else if(v.getId() == R.id.news_button_later) {
                AFServerLib.getInstance().trackEvent(GATracker.ACTION_NEWS_DIALOG_LATER_CLICK);
                dismiss();
            } else if(v.getId() == R.id.news_button_update) {
                AFServerLib.getInstance().trackEvent(GATracker.ACTION_NEWS_DIALOG_UPDATE_CLICK);
                // When this check is true, the update button opens a fixed library activity;
                // otherwise it views a web store page whose address ends in gameId.
                if (AFServerLib.isNook()) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setComponent(new ComponentName("com.bn.nook.library", "com.bn.nook.library.LibraryMainActivity"));
                    i.putExtra("media.type", "apps");
                    context.startActivity(i);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + gameId));
                    context.startActivity(browserIntent);
                }
                dismiss();
            } else if(v.getId() == R.id.news_button_close) {
                dismiss();
            }
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }

    /**
     * Runs on every dismissal path, including the dismiss calls in onClick, so the close event is
     * tracked in addition to any button event.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            AFServerLib.getInstance().trackEvent(GATracker.ACTION_NEWS_DIALOG_CLOSE);
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }
}
