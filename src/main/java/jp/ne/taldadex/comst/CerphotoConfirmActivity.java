/*
 * Shows a confirmation screen with three buttons: retry returns to the screen that opened it,
 * cancel records a cancelled JavaScript call through Util and opens WebviewActivity, and the menu
 * button opens LanguageSettingActivity.
 */
package jp.ne.taldadex.comst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.ne.taldadex.comst.common.Util;

public class CerphotoConfirmActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cerphoto_confirm);

        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                gotoSimcardView();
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
    
    void gotoSimcardView() {
        // Uses the base Activity back handling to close this screen and return to whichever screen
        // started it, such as the photo preview.
        super.onBackPressed();
    }
    
    void gotoTopView() {
        Util util = new Util();
        // The cancel flag is stored through Util before startActivity, so it is already set when
        // WebviewActivity starts running.
        util.setJsCallCancel(this);
        
        Intent intent = new Intent(this, WebviewActivity.class);
        startActivity(intent);
    }    
    
    void gotoLanguageSetting() {
        Intent intent = new Intent(this, LanguageSettingActivity.class);
        startActivity(intent);        
    }
}
