/*
 * Static helpers for a Unity game that open the device's SMS, email and share screens, start crash
 * reporting and raise a test crash. Each helper uses the current Unity activity as its context, so
 * an activity must be live when it is called.
 */
package com.galtalix.unitymessaging;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.unity3d.player.UnityPlayer;

public class UnityMessaging {
    /**
     * Returns false only when no activity handles the SMS intent; the other launchers here return
     * true once startActivity returns.
     */
    public static boolean openSMSApp(String addr, String body) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", addr);
        smsIntent.putExtra("sms_body", body);
        boolean res = false;

        try {
            getContext().startActivity(smsIntent);
            res = true;
        } catch (ActivityNotFoundException e) {
            res = false;
        }
        return res;
    }

    public static boolean openEmailApp(String subj, String body, String recipient) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        emailIntent.setType("vnd.android.cursor.item/email");
        // EXTRA_EMAIL expects an array, so the single recipient is wrapped in a one-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        getContext().startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
        return true;
    }

    public static boolean share(String subj, String body) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, body);

        // subj is used only as the chooser title; the shared intent carries just the body text.
        getContext().startActivity(Intent.createChooser(share, subj));
        return true;
    }

    public static boolean initCrittercism(String app_id) {
        Crittercism.initialize(getContext(), app_id);
        return true;
    }

    public static boolean testCrash() {
        if(UnityPlayer.currentActivity != null) {
            // Takes the 101st space-separated part of the activity's string form. This throws
            // ArrayIndexOutOfBoundsException, which nothing here catches, unless that string
            // splits into at least 101 parts.
            String str = UnityPlayer.currentActivity.toString().split(" ")[100];
        }

        return false;
    }

    private static Context getContext() {
        return UnityPlayer.currentActivity;
    }
}
