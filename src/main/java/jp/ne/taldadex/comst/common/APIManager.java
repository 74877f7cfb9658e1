/*
 * Wraps each server endpoint in one method that builds a query-string URL, starts an asynchronous
 * request, and reports the parsed outcome through ActionResponseListener. Each method returns at
 * once, and the result arrives later in receivedata, so follow-up logic belongs in the listener.
 * Most methods handle the response the same way. A JSON body's status_code is read, giving 999 if
 * it is absent and 970 if the body is not JSON; a failed transport gives 980, and some endpoints
 * also pull out an app number or return URL. The PostAsyncTask-based methods get their result as a
 * Handler message. The two image uploads use an ImagePostTask callback or an OkHttp call instead.
 * The class keeps no fields, so every call is independent.
 */
package jp.ne.taldadex.comst.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {

    /**
     * One callback serves every request, and the meaning of the two middle string slots depends on
     * the method: an app number or a return URL on success. On a transport failure the third slot
     * carries the raw response text instead. Every call made in this class passes an empty string
     * as the fourth argument.
     */
    public interface ActionResponseListener{
        public void receivedata(int status_code,String app_number,String return_url,String response);
    }

    /**
     * Reported when a body parses as JSON but has no status_code member, so a missing code can be
     * told apart from a real server code.
     */
    static final int STATUS_INIT = 999;

    /**
     * Reported when the response body cannot be parsed as JSON.
     */
    static final int STATUS_JSON_FAIL = 970;

    /**
     * Reported when the request itself did not succeed; apiPersonalImageRegister2 reports 99 in
     * that case instead.
     */
    public static final int STATUS_HTTP_FAIL = 980;

    /**
     * These and the codes below are values the server sends in status_code. They are passed to the
     * listener unchanged and are never produced locally.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_SUCCESS_1 = 1;
    public static final int STATUS_APP_NUMBER_NOT_EXIST = 50;
    public static final int STATUS_LANGUAGE_CODE_NOT_EXIST = 51;
    public static final int STATUS_ICCID_NOT_EXIST = 52;
    public static final int STATUS_ICCID_INIT_NOT_FINISHED = 53;

    /**
     * Query-parameter names; note that the app number is sent under the key get_id.
     */
    static final String REQUEST_APP_NUMBER = "get_id";
    static final String REQUEST_LANGUAGE_CODE = "language_code";
    static final String REQUEST_LOGIN_ID = "login_id";
    static final String REQUEST_LOGIN_PASSWORD = "login_password";
    static final String REQUEST_PUSH_FLAG = "push_flag";
    static final String REQUEST_ICCID = "iccid";
    static final String REQUEST_GPS_CODE = "gps_code";

    /**
     * Keys read from the JSON response; status_code is read with getString and then parsed, so the
     * server may send it as a JSON string or a number.
     */
    static final String RESPONSE_STATUS_CODE = "status_code";
    static final String RESPONSE_APP_NUMBER = "app_number";
    static final String RESPONSE_RETURN_URL = "return_url";

    /**
     * Form field name of the file part in apiPersonalImageRegister2.
     */
    static final String UPLOAD_IMAGE_KEY ="image_file";



    /**
     * Sends the app number plus the device model, OS version and app version strings, and reports
     * the server's status_code and app_number.
     */
    public void apiPersonalStart(String app_number, Context context,final ActionResponseListener response_cb){

        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            // Runs on the Looper of the Handler built below, which is the thread that called this
            // method; the message bundle carries http_post_success and http_response.
            @Override
            public boolean handleMessage(android.os.Message msg) {

                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response");
                // Bundle.getBoolean defaults to false, so a message without the flag is handled as
                // a transport failure.
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:"+response);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        // These defaults keep the callback well-formed when a member is missing: a
                        // body of {"app_number":"A1"} reports 999 with A1.
                        int status_code = STATUS_INIT;
                        String app_number = "";
                        if(responseObj.has(RESPONSE_STATUS_CODE)){
                            // getString turns a numeric member into text, so both "52" and 52 end
                            // up as 52, which is STATUS_ICCID_NOT_EXIST.
                            status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                        }
                        if(responseObj.has(RESPONSE_APP_NUMBER)){
                            app_number = responseObj.getString(RESPONSE_APP_NUMBER) ;
                        }

                        // On success the app number goes in the second slot and the other two are
                        // empty.
                        response_cb.receivedata(status_code,app_number,"","");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                    }
                } else {
                    String response = msg.getData().getString("http_response");
                    // On failure the raw response text goes in the third slot, where the success
                    // paths of other methods put a return URL.
                    response_cb.receivedata(STATUS_HTTP_FAIL,"",response,"");
                }

                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing for a plain Handler.
                return false;
            }
        };


        Util util = new Util();
        // Only the three device strings are passed through Uri.encode; app_number is appended as
        // given and must already be URL-safe.
        String url = "https://api.service.example/personal_start/";
        url += "?" + REQUEST_APP_NUMBER + "=" + app_number;
        url += "&model_info=" + Uri.encode(util.getDeviceInfo());
        url += "&os_ver=" + Uri.encode(util.getOSInfo());
        url += "&app_ver=" + Uri.encode(util.getAppShortVersion());

        PostAsyncTask    asyncHttpPost;

        // Handler(callback) binds to the calling thread's Looper, so this method must be called
        // from a thread that has one, such as the main thread.
        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);

        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();


    }


    /**
     * Fetches the personal web view address and reports status_code with the return URL.
     */
    public void apiPersonalWebview(String app_number,String language_code,String iccid,String push_flag,String gps_code,Context context,final ActionResponseListener response_cb){

        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {

                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response");
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:"+response);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        int status_code = STATUS_INIT;
                        String return_url = "";
                        if(responseObj.has(RESPONSE_STATUS_CODE)){
                            status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                        }
                        if(responseObj.has(RESPONSE_RETURN_URL)){
                            return_url = responseObj.getString(RESPONSE_RETURN_URL) ;
                        }

                        // The return URL is passed as the second argument here, while
                        // apiSalesagentWebview passes it as the third.
                        response_cb.receivedata(status_code,return_url,"","");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                    }
                } else {
                    String response = msg.getData().getString("http_response");
                    response_cb.receivedata(STATUS_HTTP_FAIL,"",response,"");
                }

                return false;
            }
        };


        String url = "https://api.service.example/personal_webview/";
        url += "?" + REQUEST_APP_NUMBER + "=" + app_number;
        url += "&" + REQUEST_LANGUAGE_CODE + "=" + language_code;
        url += "&" + REQUEST_PUSH_FLAG + "=" + push_flag;
        // Empty optional values are left out entirely. For example, app A1, language ja, push flag
        // 1 and no iccid or GPS code give ?get_id=A1&language_code=ja&push_flag=1. Callers must
        // pass an empty string rather than null, because isEmpty is called on the value.
        if(!iccid.isEmpty()){
            url += "&" + REQUEST_ICCID + "=" + iccid;

        }
        if(!gps_code.isEmpty()){
            url += "&" + REQUEST_GPS_CODE + "=" + gps_code;
        }

        PostAsyncTask    asyncHttpPost;

        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);

        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();
    }


    /**
     * Registers an ICCID against a personal app number and reports only status_code.
     */
    public void apiPersonalIccidRegister(String app_number,String language_code,String iccid,Context context,final ActionResponseListener response_cb){

        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {

                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response");
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:"+response);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        int status_code = STATUS_INIT;
                        if(responseObj.has(RESPONSE_STATUS_CODE)){
                            status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                        }

                        response_cb.receivedata(status_code,"","","");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                    }
                } else {
                    String response = msg.getData().getString("http_response");
                    response_cb.receivedata(STATUS_HTTP_FAIL,"",response,"");
                }

                return false;
            }
        };

        // All three values are appended without encoding.
        String url = "https://api.service.example/personal_iccid-register/";
        url += "?" + REQUEST_APP_NUMBER + "=" + app_number;
        url += "&" + REQUEST_LANGUAGE_CODE + "=" + language_code;
        url += "&" + REQUEST_ICCID + "=" + iccid;

        PostAsyncTask    asyncHttpPost;

        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);


        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();

    }



    /**
     * Sends a new language code for an app number and reports only status_code.
     */
    public void apiPersonalLanguageChange(String app_number,String language_code,Context context,final ActionResponseListener response_cb){

        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:" + msg);
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:"+response);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        int status_code = STATUS_INIT;
                        if(responseObj.has(RESPONSE_STATUS_CODE)){
                            status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                        }

                        response_cb.receivedata(status_code,"","","");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                    }
                } else {
                    String response = msg.getData().getString("http_response");
                    response_cb.receivedata(STATUS_HTTP_FAIL,"",response,"");
                }

                return false;
            }
        };

        String url = "https://api.service.example/personal_language_change/";
        url += "?" + REQUEST_APP_NUMBER + "=" + app_number;
        url += "&" + REQUEST_LANGUAGE_CODE + "=" + language_code;

        PostAsyncTask    asyncHttpPost;

        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);

        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();
    }



    /**
     * Sends a push token for an app number and reports only status_code.
     */
    public void apiPersonalRegisterTokenId(String app_number,String tokenid,Context context,final ActionResponseListener response_cb) {


        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response");
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:" + response);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        int status_code = STATUS_INIT;
                        if (responseObj.has(RESPONSE_STATUS_CODE)) {
                            status_code = Integer.parseInt(responseObj.getString( RESPONSE_STATUS_CODE));
                        }
                        response_cb.receivedata(status_code, "", "", "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL, "", "", "");
                    }
                } else {
                    String response = msg.getData().getString("http_response");
                    response_cb.receivedata(STATUS_HTTP_FAIL, "", response, "");
                }

                return false;
            }
        };

        String url = "https://api.service.example/personal_token/";
        // token_id is the first query parameter here, so it takes the '?'; the token is appended
        // without encoding.
        url += "?token_id=" + tokenid;
        url += "&" + REQUEST_APP_NUMBER + "=" + app_number;

        PostAsyncTask  asyncHttpPost;

        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);

        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();
    }



    /**
     * Signs a sales agent in and fetches the agent web view. It reports status_code, a possibly
     * new app number in the second slot and the return URL in the third.
     */
    public void apiSalesagentWebview(String app_number,String login_id,String login_password,String language_code,String push_flag,String gps_code,Context context,final ActionResponseListener response_cb){

        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {

                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response");
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:"+response);
                    try {

                        JSONObject responseObj = new JSONObject(response);
                        int status_code = STATUS_INIT;
                        String return_url = "";
                        String new_app_number = "";
                        if(responseObj.has(RESPONSE_STATUS_CODE)){

                            status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                        }

                        if(responseObj.has(RESPONSE_APP_NUMBER)){

                            new_app_number = responseObj.getString(RESPONSE_APP_NUMBER) ;
                        }

                        if(responseObj.has(RESPONSE_RETURN_URL)){
                            return_url = responseObj.getString(RESPONSE_RETURN_URL) ;
                        }

                        response_cb.receivedata(status_code,new_app_number,return_url,"");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                    }

                } else {
                    String response = msg.getData().getString("http_response");
                    response_cb.receivedata(STATUS_HTTP_FAIL,"",response,"");

                }

                return false;
            }
        };


        String url = "https://api.service.example/salesagent_webview/";
        // Only login_id goes through Uri.encode here, so reserved characters in it cannot split
        // the query; the other values are appended as given.
        url += "?" + REQUEST_LOGIN_ID + "=" + Uri.encode(login_id);
        url += "&" + REQUEST_APP_NUMBER + "=" + app_number;
        url += "&" + REQUEST_LANGUAGE_CODE + "=" + language_code;
        url += "&" + REQUEST_PUSH_FLAG + "=" + push_flag;
        if(!gps_code.isEmpty()){
            url += "&" + REQUEST_GPS_CODE + "=" + gps_code;

        }

        PostAsyncTask    asyncHttpPost;

        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);
        // パスワードはURLに載せずPOST本文で送る
        asyncHttpPost.addPostParam(REQUEST_LOGIN_PASSWORD + "=" + Uri.encode(login_password));

        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();
    }

    /**
     * Registers an ICCID for a sales agent identified by app number and login ID, and reports only
     * status_code.
     */
    public void apiSalesagentIccidRegister(String app_number,String login_id,String language_code,String iccid,Context context,final ActionResponseListener response_cb){

        //通信レスポンス
        Handler.Callback http_msg_callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {

                Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response");
                if (msg.getData().getBoolean("http_post_success")) {
                    String response = msg.getData().getString("http_response");
                    Log.d(this.getClass().getSimpleName(), "apiPersonalStart http_response:"+response);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        int status_code = STATUS_INIT;
                        if(responseObj.has(RESPONSE_STATUS_CODE)){
                            status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                        }

                        response_cb.receivedata(status_code,"","","");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                    }
                } else {
                    String response = msg.getData().getString("http_response");
                    response_cb.receivedata(STATUS_HTTP_FAIL,"",response,"");
                }

                return false;
            }
        };

        String url = "https://api.service.example/salesagent_iccid-register/";

        // Here get_id comes first and takes the '?', and login_id follows it.
        url += "?" + REQUEST_APP_NUMBER + "=" + app_number;
        url += "&" + REQUEST_LOGIN_ID + "=" + Uri.encode(login_id);
        url += "&" + REQUEST_LANGUAGE_CODE + "=" + language_code;
        url += "&" + REQUEST_ICCID + "=" + iccid;

        PostAsyncTask    asyncHttpPost;

        asyncHttpPost = new PostAsyncTask(context,url , new Handler(http_msg_callback),true);

        HashMap<String, String> header = new HashMap<String, String>();
        asyncHttpPost.setHeader(header);
        asyncHttpPost.execute();
    }


    /**
     * Compresses a bitmap to JPEG and uploads it to the given URL through ImagePostTask, then
     * reports only status_code.
     */
    public void apiSalesagentImageRegister(Bitmap bitmap, String url,Context  context, final ActionResponseListener response_cb){

        Log.i("IMGPOST", "apiPersonalImageRegister start!");

        Log.i("IMGPOST", "Bitmap url:"+url);

        // postCompletion receives the body text, while postFailure carries no detail, so a failure
        // here reports an empty third slot rather than response text.
        ImagePostTask sendMultipart = new ImagePostTask(url,new ImagePostTask.ImagePostCallback() {
            @Override
            public void postCompletion(String response) {
                Log.i("IMGPOST", "post completion!"+response.toString());
                try {
                    JSONObject responseObj = new JSONObject(response);
                    int status_code = STATUS_INIT;
                    if(responseObj.has(RESPONSE_STATUS_CODE)){
                        status_code = Integer.parseInt(responseObj.getString(RESPONSE_STATUS_CODE)) ;
                    }

                    response_cb.receivedata(status_code,"","","");

                } catch (JSONException e) {
                    e.printStackTrace();
                    response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                }

            }

            @Override
            public void postFailure() {
                response_cb.receivedata(STATUS_HTTP_FAIL,"","","");
            }
        });

        // A mutable copy is compressed at JPEG quality 60 (on a 0 to 100 scale) into memory, and
        // the caller's bitmap itself is not changed.
        ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
        bitmap.copy(bitmap.getConfig(), true).compress(Bitmap.CompressFormat.JPEG, 60, bAOS);

        byte[] imageBin = bAOS.toByteArray();

        // The whole image is held in memory as one byte array before the task starts.
        sendMultipart.addImage("image.jpg",imageBin);
        sendMultipart.execute();
    }


    /**
     * Uploads a file from disk with OkHttp as a multipart form part named image_file, with an
     * empty filename and content type image/png. Only filePath, url and response_cb are read.
     */
    public void apiPersonalImageRegister2(int requestCode, Uri data, String filePath,String url,Context  context, final ActionResponseListener response_cb) {


        // Each call builds a new client, and with it a separate connection pool and dispatcher.
        OkHttpClient httpClient = new OkHttpClient.Builder().build();

        RequestBody requestBody;
        MediaType contentType = MediaType.parse("image/png");
        // The file is read only when the request body is written, so a missing file shows up
        // through onFailure rather than as an exception from this method.
        File sourceFile = new File(filePath);
        requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(UPLOAD_IMAGE_KEY, "", RequestBody.create(contentType, sourceFile))
                .build();

        Request request = new Request.Builder()
                .header("Accept", "application/json")
                .url(url)
                .post(requestBody)
                .build();

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the caller's. A listener that touches views must therefore switch threads itself.
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory, and the body can be consumed only
                // once.
                String body = response.body().string();
                System.out.println("response: " + body);
                try {
                    // optString falls back to "999", so a JSON body without status_code reports
                    // STATUS_INIT; for example, {} gives 999.
                    response_cb.receivedata(Integer.parseInt(new JSONObject(body).optString(RESPONSE_STATUS_CODE, String.valueOf(STATUS_INIT))),"","","");
                } catch (JSONException e) {
                    response_cb.receivedata(STATUS_JSON_FAIL,"","","");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure reports 99 here rather than STATUS_HTTP_FAIL (980).
                response_cb.receivedata(99,"","","");
            }
        });
    }

}
