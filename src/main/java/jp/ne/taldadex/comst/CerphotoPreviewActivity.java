/*
 * Previews a captured photo and uploads it as a JPEG multipart form to a registration endpoint.
 * onCreate reads the image path, file name and ICCID from the launching intent, shows the image
 * when the file exists, and wires the back, send and menu buttons. The send button starts an
 * asynchronous OkHttp upload. Its callbacks open WebviewActivity when status_code is "0", and
 * CerphotoConfirmActivity on any other status, an unparsable body or a transport failure.
 * NetworkConfirmActivity opens instead when building the request throws.
 */
package jp.ne.taldadex.comst;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import jp.ne.taldadex.comst.common.Util;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CerphotoPreviewActivity extends Activity {

    static final String TAG = "CerphotoPreviewActivity";

    Button btnBack;
    Button btnSend;
    ImageView imagePreview;
    Util util = new Util();
    /**
     * Sent as the iccid query parameter; when the intent lacks it the value is null, and string
     * concatenation then appends the text null to the URL.
     */
    String iccid = "";
    /**
     * Path from the intent's tokenImagePath extra; both the preview in onCreate and the upload
     * read the file from here.
     */
    String tokenImagePath = "";
    String fileName = "";

    boolean isAPIRunning = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cerphoto_preview);

        // The launching intent must carry extras, because the bundle is used without a null check;
        // a missing key only yields null.
        Bundle bundle = getIntent().getExtras();
        tokenImagePath = bundle.getString("tokenImagePath", null);
        fileName = bundle.getString("tokenFileName", null);
        iccid = bundle.getString("iccid", null);
        Log.d(TAG, "bundle tokenImagePath:" + tokenImagePath);
        Log.d(TAG, "bundle iccid:" + iccid);

        imagePreview = (ImageView) findViewById(R.id.image_preview);

        // The preview is set only when a path was supplied and the file exists; otherwise the
        // ImageView keeps whatever the layout gives it.
        if (tokenImagePath != null) {
            File imgFile = new File(tokenImagePath);

            if (imgFile == null || imgFile.exists() == false) {

            }
            else {
                imagePreview.setImageURI(Uri.fromFile(imgFile));
            }
        }

        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                gotoBack();
            }
        });

        btnSend = (Button) findViewById(R.id.btnDown);
        btnSend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                apiPersonalImageRegister();
            }
        });

        //add language setting handler
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                gotoLanguageSetting();
            }
        });
    }

    void gotoTopView() {
        Intent intent = new Intent(this, WebviewActivity.class);
        startActivity(intent);
    }

    /**
     * Opens CerphotoConfirmActivity, whose retry button comes back to this preview through back
     * handling.
     */
    void gotoErrorInfo(int type, String errorNo) {
        Log.d(TAG, "gotoErrorInfo start");
        Intent intent = new Intent(this, CerphotoConfirmActivity.class);
        startActivity(intent);
        Log.d(TAG, "gotoErrorInfo end");
    }

    /**
     * Used only when preparing the upload throws, before any request is sent.
     */
    void gotoNetworkErrorInfo(int type, String errorNo) {
        Intent intent = new Intent(this, NetworkConfirmActivity.class);
        startActivity(intent);
    }


    public void apiPersonalImageRegister() {

        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

        // The query string carries the app number, current language code and GPS code from Util
        // plus the ICCID from the intent, e.g. ...&language_code=ja&iccid=123&gps_code=....
        String url = "https://api.photo-service.example/personal_image-register/?get_id=" + util.getAppNumber(this);
        url = url + "&language_code=" + util.getLanguageCode(this);
        url = url + "&iccid=" + iccid;
        url = url + "&gps_code=" + util.getGPSCode(this);

        try {
            // A missing image path throws here and goes to the network error screen as well.
            File file = new File(tokenImagePath);

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // The file goes in the image_file form part under its own file name, declared as
            // image/jpeg.
            builder.addFormDataPart("image_file", file.getName(),
                RequestBody.create(MEDIA_TYPE_JPEG, file));

            RequestBody body = builder.build();

            Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

            // A new client with default settings is built on each send.
            OkHttpClient client = new OkHttpClient.Builder()
                .build();

            // enqueue returns at once and runs the request on OkHttp's dispatcher threads, so both
            // callbacks run off the main thread and this method never sees the result.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    //error
                    isAPIRunning = false;
                    gotoErrorInfo(2, "99");

                    Log.d(TAG, "apiPersonalImageRegister2 e:" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "apiPersonalImageRegister2 response:" + response);

                    // The whole body is read into a string and must parse as a JSON object with a
                    // status_code field; anything else falls into the catch below and opens the
                    // error screen.
                    String strResponse = response.body().string();

                    try {
                        JSONObject contentJsonObj = new JSONObject(strResponse);
                        String statusCode = contentJsonObj.getString("status_code");
                        // Only the exact text 0 counts as success; for example {"status_code":"1"}
                        // or "00" leads to CerphotoConfirmActivity.
                        if (statusCode.equals("0")) {
                            isAPIRunning = false;
                            gotoTopView();
                        }
                        else {
                            isAPIRunning = false;
                            gotoErrorInfo(2, "99");
                        }
                    }
                    catch(Exception e){
                        //failure
                        Log.i(TAG, "apiPersonalImageRegister ex2:" + e.toString());
                        
                        isAPIRunning = false;
                        gotoErrorInfo(2, "99");
                    }
                }
            });
        }
        catch(Exception e){
            // Reached when building the request throws, as the earlier comment describes; unlike
            // the callback failures this path opens NetworkConfirmActivity.
            Log.d(TAG, "apiPersonalImageRegister2 ex:" + e.toString());

            isAPIRunning = false;
            gotoNetworkErrorInfo(9, "99");
        }
    }

    /**
     * Returns to the screen that launched the preview through the activity's back handling.
     */
    public void gotoBack(){
        Log.d(TAG, "gotoBack");
        onBackPressed();
    }
    
    void gotoLanguageSetting() {
        Intent intent = new Intent(this, LanguageSettingActivity.class);
        startActivity(intent);        
    }
}
