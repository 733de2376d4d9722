package com.galtalix.libserver;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The client of the game's server. Each request is a GET of SERVER_URL + path, whose query always
 * names the game and the user, and each answer but track's is JSON. Requests run on a background
 * thread; score results are posted to the main looper and handed to the listener set at that
 * moment.
 */
public class AFServerLib {
    // The market build of a game sets this, and AdsService then schedules nothing.
    public static boolean EXTENT_MARKET = false;
    // The game's server; a game sets it before init.
    public static String SERVER_URL = "http://localhost:8080/";

    public enum DateRange {
        Today,
        ThisWeek,
        AllTime,
    }

    public enum ScoreMode {
        Classic,
        Timed,
    }

    public enum ResultCode {
        OK,
        NetworkError,
        ServerError,
    }

    public static class ScoreResult {
        public String nick;
        public int position;
        public long score;
    }

    public interface ReceiveScoreByUserListener {
        // scoreResult is null when the user has no score in that range.
        void onScoreByUser(ResultCode resultCode, ScoreResult scoreResult, int total);
    }

    public interface ReceiveScoreByGroupListener {
        void onScoreByGroup(ResultCode resultCode, List<ScoreResult> listScores);
    }

    private static AFServerLib instance;

    private final String game;
    private final String user;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReceiveScoreByUserListener scoreByUserListener;
    private ReceiveScoreByGroupListener scoreByGroupListener;

    private AFServerLib(Context context) {
        game = context.getPackageName();
        user = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Makes a new instance at each call, for the calling game and device.
     */
    public static void init(Context context) {
        instance = new AFServerLib(context);
    }

    public static AFServerLib getInstance() {
        return instance;
    }

    public static boolean isKindleFireHD() {
        return "Amazon".equals(Build.MANUFACTURER) && (Build.MODEL.equals("KFTT") || Build.MODEL.startsWith("KFJW"));
    }

    public static boolean isNook() {
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void setScoreByUserListener(ReceiveScoreByUserListener listener) {
        scoreByUserListener = listener;
    }

    public void setScoreByGroupListener(ReceiveScoreByGroupListener listener) {
        scoreByGroupListener = listener;
    }

    public void getScoreByUser(final DateRange range, final ScoreMode mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultCode resultCode = ResultCode.OK;
                ScoreResult scoreResult = null;
                int total = 0;
                try {
                    JSONObject answer = requestJson("score/user", "&range=" + range + "&mode=" + mode);
                    total = answer.getInt("total");
                    if (answer.has("score")) {
                        scoreResult = parseScore(answer.getJSONObject("score"));
                    }
                } catch (IOException e) {
                    resultCode = ResultCode.NetworkError;
                } catch (JSONException e) {
                    resultCode = ResultCode.ServerError;
                }
                final ResultCode code = resultCode;
                final ScoreResult result = scoreResult;
                final int count = total;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scoreByUserListener != null) {
                            scoreByUserListener.onScoreByUser(code, result, count);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for the players whose position lies in from..to, both included; positions start at 1.
     */
    public void getGroupScore(final int from, final int to, final DateRange range, final ScoreMode mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultCode resultCode = ResultCode.OK;
                final List<ScoreResult> scores = new ArrayList<ScoreResult>();
                try {
                    JSONArray answer = requestJson("score/group", "&range=" + range + "&mode=" + mode + "&from=" + from + "&to=" + to).getJSONArray("scores");
                    for (int n = 0; n < answer.length(); n++) {
                        scores.add(parseScore(answer.getJSONObject(n)));
                    }
                } catch (IOException e) {
                    resultCode = ResultCode.NetworkError;
                } catch (JSONException e) {
                    resultCode = ResultCode.ServerError;
                }
                final ResultCode code = resultCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scoreByGroupListener != null) {
                            scoreByGroupListener.onScoreByGroup(code, scores);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the server for a notification; the answer is empty when there is none. It blocks, so it
     * is called off the main thread.
     */
    public JSONObject getNotification() throws IOException, JSONException {
        return requestJson("notification", "");
    }

    public void trackAppStart() {
        trackEvent(GATracker.ACTION_APP_START);
    }

    /**
     * Sends the action to the server and forgets it; a failure is only logged.
     */
    public void trackEvent(final String action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("track", "&action=" + URLEncoder.encode(action, "UTF-8"));
                } catch (IOException e) {
                    Log.w("AFServerLib", "Could not track " + action + ": " + e);
                }
            }
        }).start();
    }

    private static ScoreResult parseScore(JSONObject json) throws JSONException {
        ScoreResult scoreResult = new ScoreResult();
        scoreResult.nick = json.getString("nick");
        scoreResult.position = json.getInt("position");
        scoreResult.score = json.getLong("score");
        return scoreResult;
    }

    private JSONObject requestJson(String path, String query) throws IOException, JSONException {
        String body = request(path, query);
        if (body == null) {
            throw new JSONException("The server answered " + path + " with an error status");
        }
        return new JSONObject(body);
    }

    /**
     * Returns the answer's body, or null when its status is not 200.
     */
    private String request(String path, String query) throws IOException {
        URL url = new URL(SERVER_URL + path + "?game=" + URLEncoder.encode(game, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8") + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
