package jp.ne.taldadex.comst;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Waits for the app's network calls: the background work runs on real threads, the results on the paused main looper. */
final class Await {
    private Await() {
    }

    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** What the API stand-in has logged so far (one line a request). */
    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(".stub/api.log")), StandardCharsets.UTF_8);
    }
}
