/*
 * Starts WebviewActivity with the launcher's MAIN intent and prints what the app does next.
 * Await.until is given a check that takes every activity started so far and records each one's
 * short class name, or its action when it names no component. The check is satisfied once the
 * WebView has loaded a URL or NetworkConfirmActivity has been started.
 */
package jp.ne.taldadex.comst;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The README's start command: launches the app as the launcher would and prints what opened. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        List<String> opened = new ArrayList<>();
        Await.until(() -> {
            // getNextStartedActivity removes each intent it returns, so this loop empties the
            // queue on every check.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                opened.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction());
            }
            return shadowOf(webView).getLastLoadedUrl() != null || opened.contains(".NetworkConfirmActivity");
        });
        System.out.println("Opened: WebviewActivity, loading " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Then opened: " + opened);
    }
}
