/*
 * Text field that drops its focus when the Back key reaches it before the input method, then lets
 * the normal key handling continue.
 */
package jp.ne.taldadex.comst.common;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

public class EditTextExt extends AppCompatEditText {

    private static final String TAG = "EditTextExt";

    public EditTextExt(Context context) {
        super(context);
    }

    public EditTextExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        Log.d(TAG, "######### keycode:"+keyCode);
        //backキーを検知し、フォーカスを外す
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }
        // The result of the super call is returned, so clearing focus does not by itself consume
        // the Back key.
        return super.onKeyPreIme(keyCode, event);
    }

}
