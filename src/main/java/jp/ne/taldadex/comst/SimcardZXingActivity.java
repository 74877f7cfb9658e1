/*
 * Reads a SIM card ICCID through a ZXing DecoratedBarcodeView, or lets the user type it, and then
 * registers it with the server. The view decodes continuously into callback. callback skips a
 * value equal to the last one and any value starting with "0", and writes any other value into
 * txtBarcode. Focus on the text field pauses decoding and leaving the field resumes it, and
 * onResume and onPause tie decoding to the screen being visible. The OK button checks the text,
 * sends it with APIManager and picks the next screen from the returned status, while isAPIRunning
 * blocks repeat requests.
 */
package jp.ne.taldadex.comst;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

import jp.ne.taldadex.comst.common.APIManager;
import jp.ne.taldadex.comst.common.EditTextExt;
import jp.ne.taldadex.comst.common.Util;

public class SimcardZXingActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    /**
     * Continuous decoding reports the same code on many frames; comparing with the last value
     * keeps the field from being rewritten each time.
     */
    private String lastText;

    private EditTextExt txtBarcode;
    Button btnOK;
    Button languageSetting;

    final Util util = new Util();

    /**
     * Set by inputCheck only when the text passes; sent to the server, stored on success and
     * handed to CerphotoActivity.
     */
    String iccid = "";

    String functionCode = null;
    String nextUrl = null;

    /**
     * Blocks a second request from doSimCardAction while one is pending; each response branch
     * clears it.
     */
    boolean isAPIRunning = false;

    private static final String TAG = "SimcardZXingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simcard_zxing);

        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so the starting intent must carry extras.
        functionCode = extras.getString("funtionCode", null);
        nextUrl = extras.getString("strNextUrl", null);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);

        // Decoding is limited to these nine formats; others such as ITF or Codabar are not
        // recognised.
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.AZTEC,
                BarcodeFormat.QR_CODE,
                BarcodeFormat.PDF_417
        );
        
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // decodeContinuous delivers every decoded frame to callback until the view is paused. The
        // status text under the viewfinder is blanked.
        barcodeView.decodeContinuous(callback);
        barcodeView.getStatusView().setText("");
        txtBarcode = (EditTextExt) findViewById(R.id.txt_barcode);

        btnOK = (Button) findViewById(R.id.btn_OK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            doSimCardAction();
            }
        });
        languageSetting = (Button) findViewById(R.id.btn_menu);
        languageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLanguageSetting();
            }
        });

        txtBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION finds a Done action despite extra flag bits;
                // clearing focus then fires the focus listener, which restarts decoding.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    txtBarcode.clearFocus();
                    return true;
                }
                return false;
            }
        });


        // Decoding stops while the field has focus, so a scan cannot overwrite typing in progress.
        txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                    barcodeView.resume();
                }else{
                    barcodeView.pause();
                }
            }
        });
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() == null) {
                return;
            }
            // Equal to the last value means the same code is still in view, so nothing changes.
            if (result.getText().equals(lastText)) {
                return;
            }

            // A value starting with 0 is still kept in lastText, so the same misread is skipped on
            // the following frames.
            lastText = result.getText();
            if(lastText.substring(0, 1).equals("0")){
                // 誤読
            }else{
                txtBarcode.setText(lastText);
            }
        }
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * pause, resume and triggerScan take a View so they fit the onClick handler signature;
     * decodeSingle delivers one result and then stops decoding.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    // 戻るボタンを無効化
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets each key first, and the activity handles only keys it does not
        // consume.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns false only when functionCode is "fast" and nextUrl is empty, ignoring case; both
     * must be non-null here.
     */
    boolean isbackWebview(){
        if(functionCode.equalsIgnoreCase("fast") && nextUrl.equalsIgnoreCase("")){
            return false;
        }else{
            return true;
        }
    }
    void gotoNextAction(){
        if(isbackWebview()){
            // Calls the base back handling directly, because this class's onBackPressed is empty;
            // it finishes this screen.
            super.onBackPressed();
        }else{
            gotoCerphoto(functionCode, nextUrl);
        }
    }
    void gotoCerphoto(String functionCode, String nextUrl) {
        Log.d(TAG, "gotoCerphoto start");
        Intent intent = new Intent(this, CerphotoActivity.class);
        Bundle extras = new Bundle();
        extras.putString("funtionCode", functionCode);
        extras.putString("strNextUrl", nextUrl);
        extras.putString("iccid", iccid);
        extras.putString("fromWebview", "0");
        intent.putExtras(extras);
        startActivity(intent);
        Log.d(TAG, "gotoCerphoto end");
    }

    /**
     * Accepts any text of 10 or more characters: "8981100000" passes and the 9-character
     * "898110000" fails. No trimming or digit check is done, and iccid changes only on success.
     */
    boolean inputCheck() {
        String strBarcode = txtBarcode.getText().toString();
        if (strBarcode == null || strBarcode.equals("")) {
            return false;
        } else if (strBarcode.length() < 10) {
            return false;
        }
        iccid = strBarcode;
        return true;
    }

    void doSimCardAction(){
        if (isAPIRunning) {
            return;
        }
        if(inputCheck()){
            isAPIRunning = true;
            apiPersonalIccidRegister();
        }else{
            gotoErrorInfo(1, "99");
        }
    }

    void gotoLanguageSetting(){
        Log.d(TAG, "gotoLanguageSetting start");
        Intent intent = new Intent(this, LanguageSettingActivity.class);
        startActivity(intent);
        Log.d(TAG, "gotoLanguageSetting end");
    }

    void gotoErrorInfo(int errorType, String errorCode) {
        Log.d(TAG, "gotoErrorInfo start");
        Intent intent = new Intent(this, SimcardConfirmActivity.class);
        startActivity(intent);
        Log.d(TAG, "gotoErrorInfo end");
    }

    void gotoNetworkErrorInfo(int errorType, String errorCode) {
        Intent intent = new Intent(this, NetworkConfirmActivity.class);
        startActivity(intent);
    }

    void apiPersonalIccidRegister() {
        APIManager manager = new APIManager();
        manager.apiPersonalIccidRegister(util.getAppNumber(this), util.getLanguageCode(this), iccid, getApplicationContext(), new APIManager.ActionResponseListener() {
            @Override
            public void receivedata(int statusCode, String caseNumber, String message, String responseData) {
                Log.d(TAG, "personalStart statusCode:" + statusCode);
                // Each branch clears isAPIRunning before leaving. Success stores the ICCID and
                // continues, HTTP failure opens the network error screen, and other statuses open
                // SimcardConfirmActivity without removing any stored ICCID.
                if (statusCode == APIManager.STATUS_HTTP_FAIL) {
                    isAPIRunning = false;
                    gotoNetworkErrorInfo(9, "0");
                } else if (statusCode == APIManager.STATUS_SUCCESS) {
                    isAPIRunning = false;
                    util.setICCID(SimcardZXingActivity.this, iccid);
                    gotoNextAction();
                } else if (statusCode == APIManager.STATUS_APP_NUMBER_NOT_EXIST) {
                    isAPIRunning = false;
                    gotoErrorInfo(1, "50");
                } else {
                    isAPIRunning = false;
                    gotoErrorInfo(1, "99");
                }
            }
        });
    }
}
