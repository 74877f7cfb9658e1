/*
 * Drives PushMessagingService the way Android delivers push intents, then checks what the rest of
 * the app does with the stored results. A token received before start must be registered with the
 * server exactly once, and each message raises the app badge, which the next start clears.
 * tokenCalls counts the token registration lines for one app number in the server's log.
 */
package jp.ne.taldadex.comst;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.taldadex.comst.common.Util;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Util util = new Util();

    /**
     * The action under which the messaging library hands an incoming message to the service.
     */
    static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    /** Starts the app's push service with the intent, as Android does for the push service. */
    static void deliver(Intent intent) {
        // create then startCommand passes the intent to the service, and the intent's action picks
        // onNewToken or onMessageReceived.
        Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
    }

    static int tokenCalls(String appNumber) throws Exception {
        // Splitting with limit -1 keeps empty trailing pieces, so pieces minus one is the match
        // count even when a match ends the log: two matching lines give three pieces, so 2. The
        // space after the app number keeps "12" from matching a line for "123".
        return Await.serverLog().split("personal_token/\\?token_id=[^&]*&get_id=" + appNumber + " ", -1).length - 1;
    }

    @Test
    public void newTokenIsRegisteredOnceAfterStart() throws Exception {
        // The token arrives before the first start, so it is only stored until that start
        // registers it.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1"));
        Await.startedApp(null);
        String appNumber = util.getAppNumber(context);
        Await.until(() -> util.getRegisteredTokenId(context).equals("token-1"));
        assertEquals(1, tokenCalls(appNumber));

        // A second start finds the token already registered and sends no new request.
        Await.startedApp(null);
        assertEquals(1, tokenCalls(appNumber));
    }

    @Test
    public void messageCountsTheBadgeThatResumeClears() throws Exception {
        deliver(new Intent(MESSAGE).putExtra(Util.PUSH_ACTION_USER_CONTENT, "m-1"));
        deliver(new Intent(MESSAGE).putExtra(Util.PUSH_ACTION_USER_CONTENT, "m-2"));
        // Each message adds one to the badge.
        assertEquals(2, util.getAppBadgeNumber(context));

        // Resuming the WebView activity sets the badge back to zero.
        Await.startedApp(null);
        assertEquals(0, util.getAppBadgeNumber(context));
    }
}
