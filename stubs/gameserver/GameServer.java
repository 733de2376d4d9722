// Stand-in for the game's server, which is not to be had here. It answers the library's requests
// from a data file (see scores.txt beside it): score/user, score/group, notification and track.
// Run it as: java stubs/gameserver/GameServer.java PORT DATAFILE
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    // One score of the data file: a user's score in a mode, so many days ago.
    private static class Score {
        String user, nick, mode;
        int daysAgo;
        long score;
    }

    private final HttpServer server;
    private final List<Score> scores = new ArrayList<>();
    private String[] notification;
    private final List<String> tracked = new ArrayList<>();

    public GameServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("score")) {
                Score score = new Score();
                score.user = fields[1];
                score.nick = fields[2];
                score.mode = fields[3];
                score.daysAgo = Integer.parseInt(fields[4]);
                score.score = Long.parseLong(fields[5]);
                scores.add(score);
            } else if (fields[0].equals("notification")) {
                notification = fields;
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<String> getTrackedActions() {
        return new ArrayList<>(tracked);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/score/user")) {
            List<Score> ranking = rank(query.get("range"), query.get("mode"));
            body = "{\"total\": " + ranking.size();
            for (int n = 0; n < ranking.size(); n++) {
                if (ranking.get(n).user.equals(query.get("user"))) {
                    body += ", \"score\": " + toJson(ranking.get(n), n + 1);
                }
            }
            body += "}";
        } else if (path.equals("/score/group")) {
            List<Score> ranking = rank(query.get("range"), query.get("mode"));
            List<String> group = new ArrayList<>();
            int from = Integer.parseInt(query.get("from"));
            int to = Integer.parseInt(query.get("to"));
            for (int position = Math.max(from, 1); position <= Math.min(to, ranking.size()); position++) {
                group.add(toJson(ranking.get(position - 1), position));
            }
            body = "{\"scores\": [" + String.join(", ", group) + "]}";
        } else if (path.equals("/notification")) {
            body = notification == null ? "{}" : "{\"id\": " + notification[1] + ", \"title\": " + quote(notification[2])
                    + ", \"text\": " + quote(notification[3]) + ", \"url\": " + quote(notification[4]) + "}";
        } else if (path.equals("/track")) {
            synchronized (this) {
                tracked.add(query.get("action"));
            }
            System.out.println("tracked: " + query.get("action") + " (" + query.get("game") + ", " + query.get("user") + ")");
            body = "";
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Each user's best score in that range and mode, highest first; position n + 1 is at index n.
     * Today is 0 days ago, ThisWeek under 7, AllTime any day.
     */
    private List<Score> rank(String range, String mode) {
        int maxDays = range.equals("Today") ? 0 : range.equals("ThisWeek") ? 6 : Integer.MAX_VALUE;
        Map<String, Score> best = new HashMap<>();
        for (Score score : scores) {
            if (score.mode.equals(mode) && score.daysAgo <= maxDays) {
                best.merge(score.user, score, (a, b) -> a.score >= b.score ? a : b);
            }
        }
        List<Score> ranking = new ArrayList<>(best.values());
        ranking.sort(Comparator.comparingLong((Score score) -> -score.score).thenComparing(score -> score.user));
        return ranking;
    }

    private static String toJson(Score score, int position) {
        return "{\"nick\": " + quote(score.nick) + ", \"position\": " + position + ", \"score\": " + score.score + "}";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("game server on http://127.0.0.1:" + server.getPort() + "/ with " + args[1]);
    }
}
