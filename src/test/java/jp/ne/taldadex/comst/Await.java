package jp.ne.taldadex.comst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import jp.ne.taldadex.comst.common.Util;

/**
 * Drives the app through its network calls: the background work runs on real threads, the
 * results on the paused main looper, which this idles while it waits.
 */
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

    /** Waits until the app starts the given screen, and returns the intent that starts it. */
    static Intent screen(Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** Starts the launcher after the first start is over, and waits until its page loads. */
    static ActivityController<WebviewActivity> startedApp(Intent intent) throws Exception {
        new Util().setAppLaunchStatus(RuntimeEnvironment.getApplication());
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        until(() -> shadowOf(webView(controller.get())).getLastLoadedUrl() != null);
        return controller;
    }

    /** What the API stand-in has logged so far (one line a request). */
    static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(".stub/api.log")), StandardCharsets.UTF_8);
    }
}
