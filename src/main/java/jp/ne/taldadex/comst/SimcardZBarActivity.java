/*
 * Reads a SIM card ICCID with the device camera through the ZBar scanner, or lets the user type
 * it, and then registers it with the server. Camera preview frames go to previewCb, which scans
 * each frame and copies the first decoded symbol into txtBarcode unless it starts with "0".
 * autoFocusCB and doAutoFocus refocus the camera once a second while previewing is true. Giving
 * the text field focus pauses the preview and leaving the field resumes it, while onPause frees
 * the camera and onResume rebuilds the preview. The OK button checks the text, sends it through
 * APIManager and picks the next screen from the returned status.
 */
package jp.ne.taldadex.comst;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.ne.taldadex.comst.common.APIManager;
import jp.ne.taldadex.comst.common.EditTextExt;
import jp.ne.taldadex.comst.common.Util;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class SimcardZBarActivity extends AppCompatActivity { 

    /**
     * Null when the camera could not be opened or has been released; onResume treats null as the
     * sign that initControls must run again.
     */
    private Camera camera1;
    private CameraPreview preview;
    private Handler autoFocusHandler; 

    private ImageScanner scanner;

    private boolean barcodeScanned = false;
    /**
     * True only while frames are flowing; doAutoFocus checks it so refocusing stops after
     * scanPause or releaseCamera, and scanResume checks it so a running preview is not restarted.
     */
    private boolean previewing = true;

    private String lastText;

    private EditTextExt txtBarcode;
    Button btnOK;
    Button languageSetting;

    final Util util = new Util();

    /**
     * Set by inputCheck only when the text passes; this is the value sent to the server, stored on
     * success and handed to CerphotoActivity.
     */
    String iccid = "";

    /**
     * Both are read in onCreate and decide in isbackWebview where to go after a successful
     * registration.
     */
    String functionCode = null;
    String nextUrl = null;

    /**
     * Guards doSimCardAction so a second tap on OK sends nothing while a request is pending; each
     * response branch clears it.
     */
    boolean isAPIRunning = false;

    private static final String TAG = "SimcardZBarActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simcard_zbar);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, since getExtras() is used without a null check.
        functionCode = extras.getString("funtionCode", null);
        nextUrl = extras.getString("strNextUrl", null);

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
                // The action id is masked with IME_MASK_ACTION so extra flag bits do not hide a
                // Done action; clearing focus then fires the focus listener below.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    txtBarcode.clearFocus();
                    return true;
                }
                return false;
            }
        });


        // While the field has focus, frames stop, so a scanned code cannot overwrite what the user
        // is typing; leaving the field hides the keyboard and restarts scanning.
        txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                    scanResume();
                }else{
                    scanPause();
                }
            }
        });

        initControls();
    }

    /**
     * Opens the camera and adds a new CameraPreview to the cameraPreview layout. It runs from
     * onCreate and again from onResume after onPause has freed the camera, so each run builds a
     * fresh preview view.
     */
    private void initControls()
    {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        autoFocusHandler = new Handler();
        camera1 = getCameraInstance();

        // Instance barcode scanner
        scanner = new ImageScanner();

        // Scan density
        scanner.setConfig(0, Config.X_DENSITY, 3);
        // A density of 3 on both axes makes ZBar scan every third pixel row and column, which is
        // faster than scanning each one.
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview view is created and added even when camera1 is null.
        preview = new CameraPreview(this, camera1, previewCb, autoFocusCB);
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.cameraPreview);
        previewLayout.addView(preview);

        // The camera may be busy or not permitted; then the ICCID can still be typed.
        if (camera1 != null) {
            camera1.setPreviewCallback(previewCb);
            camera1.startPreview();
        }

        previewing = true;
        try {
            // This first call starts the refocus loop: each completion posts doAutoFocus one
            // second later, which calls autoFocus again. With no camera the call throws, and the
            // exception is only logged.
            camera1.autoFocus(autoFocusCB);
        }
        catch (Exception e) {
            Log.d(TAG,e.toString());
        }
    }

    /**
     * カメラオブジェクトを取得する
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        // Camera.open() opens the first back-facing camera; any failure leaves c null, so callers
        // get null instead of an exception.
        try {
            c = Camera.open();
        } catch (Exception e){
        }
        return c; 
    }

    private void releaseCamera()
    {
        if (camera1 != null)
        {
            // previewing is cleared first so a pending doAutoFocus does nothing. The preview
            // callback is removed before release so no frame arrives for a released camera, and
            // nulling camera1 makes a second call do nothing.
            previewing = false;
            camera1.setPreviewCallback(null);
            camera1.release();
            camera1 = null;
        }
    }

    private void scanResume()
    {
        // Only restarts a stopped preview of an open camera. Any pending refocus is removed before
        // running doAutoFocus directly, so just one loop runs.
        if ((previewing == false) && (camera1 != null)) {
            camera1.startPreview();
            previewing = true;
            // The refocus that was pending while paused has stopped, so it is armed again here.
            autoFocusHandler.removeCallbacks(doAutoFocus);
            doAutoFocus.run();
        }
    }

    private void scanPause()
    {
        // Keeps the camera open and only stops frames; with previewing false, doAutoFocus no
        // longer refocuses and the loop ends.
        if (camera1 != null) {
            previewing = false;
            camera1.stopPreview();
        }
    }

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                try {
                    camera1.autoFocus(autoFocusCB);
                } catch (Exception e) {
                    Log.d(TAG,e.toString());
                }
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() { 
        public void onPreviewFrame(byte[] data, Camera camera) {

            // The preview size is read on every frame so the Image dimensions match the frame
            // buffer.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found, so 0 means nothing was decoded in
            // this frame.
            int result = scanner.scanImage(barcode);

            if (result != 0) { 

                SymbolSet syms = scanner.getResults();

                for (Symbol sym : syms) {
                    Log.d(TAG,"<<<<Bar Code>>> "  + sym.getData());

                    // Only the first symbol is used because of the break below. Other text
                    // replaces the field on every frame that decodes, which happens only while the
                    // field is not focused.
                    lastText = sym.getData().trim();
                    if(lastText.substring(0, 1).equals("0")){
                        // 誤読
                    }else{
                        txtBarcode.setText(lastText);
                    }
                    break;
                } 
            } 
        } 
    }; 

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Posted whether or not focusing succeeded, so refocusing repeats every second until
            // previewing turns false or the callback is removed in onPause or scanResume.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    // 戻るボタンを無効化
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera freed in onPause is opened again with a new preview.
        if (camera1 == null) {
            ((FrameLayout) findViewById(R.id.cameraPreview)).removeView(preview);
            // The old preview view is removed first, so the layout holds only the one that
            // initControls adds. If the text field still has focus, the new preview is stopped
            // again, as the focus listener would do.
            initControls();
            if (txtBarcode.hasFocus()) {
                scanPause();
            }
        }
    }

    @Override
    protected void onPause() {
        // The camera is freed while the screen is hidden, so other screens and apps can open it.
        autoFocusHandler.removeCallbacks(doAutoFocus);
        // Pending refocus posts are removed before release so none runs against a freed camera.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The camera is normally freed in onPause already.
        releaseCamera();
        super.onDestroy();
    }

    void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns false only when functionCode is "fast" and nextUrl is empty, ignoring case. Both
     * must be non-null, since equalsIgnoreCase is called on them.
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
            // super.onBackPressed() is called directly because this class's own onBackPressed does
            // nothing; the default finishes this screen.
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
     * "898110000" fails. No trimming or digit check is done, and on failure iccid keeps its
     * previous value.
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
            // An empty or short entry opens the same SimcardConfirmActivity; gotoErrorInfo does
            // not pass its errorType or errorCode arguments to that screen.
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
        // The call returns at once; receivedata reports the outcome later.
        manager.apiPersonalIccidRegister(util.getAppNumber(this), util.getLanguageCode(this), iccid, getApplicationContext(), new APIManager.ActionResponseListener() {
            @Override
            public void receivedata(int statusCode, String caseNumber, String message, String responseData) {
                Log.d(TAG, "personalStart statusCode:" + statusCode);
                // Each branch clears isAPIRunning before navigating, so OK works again when the
                // user returns. Success stores the ICCID through Util and continues, an unknown
                // app number or any other status removes the stored ICCID, and HTTP failure opens
                // the network error screen.
                if (statusCode == APIManager.STATUS_HTTP_FAIL) {
                    isAPIRunning = false;
                    gotoNetworkErrorInfo(9, "0");
                } else if (statusCode == APIManager.STATUS_SUCCESS) {
                    isAPIRunning = false;
                    util.setICCID(SimcardZBarActivity.this, iccid);
                    gotoNextAction();
                } else if (statusCode == APIManager.STATUS_APP_NUMBER_NOT_EXIST) {
                    isAPIRunning = false;
                    util.removeICCID(getApplicationContext());
                    gotoErrorInfo(1, "50");
                } else {
                    isAPIRunning = false;
                    util.removeICCID(getApplicationContext());
                    gotoErrorInfo(1, "99");
                }
            }
        });
    }
}
