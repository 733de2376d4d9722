/*
 * Holds the action names that AFServerLib.trackEvent sends, URL-encoded, as the action parameter
 * of the track request; the tests wait for these same constants among the actions the local
 * GameServer records.
 */
package com.galtalix.libserver;

/**
 * The names of the actions that are tracked on the game's server.
 */
public class GATracker {
    public static final String ACTION_APP_START = "app_start";
    public static final String ACTION_NOTIFY_SERVICE_START = "notify_service_start";
    public static final String ACTION_NEWS_DIALOG_SHOW = "news_dialog_show";
    public static final String ACTION_NEWS_DIALOG_SKIP_CLICK = "news_dialog_skip_click";
    public static final String ACTION_NEWS_DIALOG_LATER_CLICK = "news_dialog_later_click";
    public static final String ACTION_NEWS_DIALOG_UPDATE_CLICK = "news_dialog_update_click";
    public static final String ACTION_NEWS_DIALOG_CLOSE = "news_dialog_close";
}
