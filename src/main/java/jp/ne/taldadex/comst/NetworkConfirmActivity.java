package jp.ne.taldadex.comst;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Error screen that every failed connection opens. It has the SIM error screen's three buttons and
 * their behaviour, and says that the connection failed.
 */
public class NetworkConfirmActivity extends SimcardConfirmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt_message)).setText(R.string.network_error);
    }
}
