package com.galtalix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.galtalix.libserver.AFServerLib;

import gameserver.GameServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the game server's stand-in on a free loopback port, points the library at it, and waits
 * for what the library posts back to the main looper.
 */
public final class TestServer {
    public static final Path SCORES = Paths.get("stubs/gameserver/scores.txt");

    public static GameServer start(Context context, String user, Path data) throws IOException {
        GameServer server = new GameServer(0, data);
        AFServerLib.SERVER_URL = "http://127.0.0.1:" + server.getPort() + "/";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, user);
        AFServerLib.init(context);
        return server;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
