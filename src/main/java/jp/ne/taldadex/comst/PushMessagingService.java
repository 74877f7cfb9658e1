package jp.ne.taldadex.comst;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.ne.taldadex.comst.common.Util;

/**
 * Receives the push service's token and messages. The token is stored for WebviewActivity to
 * register; each message adds one to the app badge.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PushMessagingService";

    Util util = new Util();

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken token:" + token);
        util.setPushTokenId(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");
        util.setAppBadgeNumber(this);
    }
}
