package jp.ne.taldadex.comst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.ne.taldadex.comst.common.Util;

/**
 * Error screen that every failed connection opens. Retry returns to the previous screen, cancel
 * opens the top web view, and menu opens language settings.
 */
public class NetworkConfirmActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_confirm);

        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                gotoPreviousView();
            }
        });
        
        // add handler
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                gotoTopView();
            }
        });
        
        //add language setting handler
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                gotoLanguageSetting();
            }
        });
    }
    
    void gotoPreviousView() {
        // Retry pops this screen so the previous one on the back stack shows again.
        super.onBackPressed();
    }
    
    void gotoTopView() {
        Util util = new Util();
        // setJsCallCancel runs before the web view starts, so the cancel is recorded before the
        // top page opens.
        util.setJsCallCancel(this);
        
        Intent intent = new Intent(this, WebviewActivity.class);
        startActivity(intent);
    }
    
    void gotoLanguageSetting() {
        Intent intent = new Intent(this, LanguageSettingActivity.class);
        startActivity(intent);        
    }
}
