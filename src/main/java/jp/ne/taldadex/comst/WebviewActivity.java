/*
 * Hosts the main WebView screen. On launch it registers a notification channel, starts GPS updates
 * with a 45-second cutoff, and calls the personal start API. That call's success chains into the
 * personal webview API, which supplies the URL to load, and then into push token registration.
 * Pages call barcode or passport through the JSInterface bridge, which records a callback URL in
 * fields and opens a scanning or photo activity. When the user returns, onResume reads those
 * fields and loads either the callback URL or its error variant. Link navigations that are not
 * https on the Util.WEBVIEW_HOST host are handed to an external app, and location fixes are stored
 * through Util.
 */
package jp.ne.taldadex.comst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;

import jp.ne.taldadex.comst.common.APIManager;
import jp.ne.taldadex.comst.common.Util;

public class WebviewActivity extends Activity implements LocationListener {
    public static final String WEBVIEW_ACTIVITY_START_URL = "webview_start_url";
    public static final String PUSH_MESSAGE_KEY = "message";

    final String TAG = "WebviewActivity";
    /**
     * Created while the activity is constructed on the main thread, so the delayed location check
     * posted by startTimerHandle also runs on the main thread.
     */
    final Handler handler = new Handler();
    /**
     * Delay in milliseconds for postDelayed, so 45000 makes the location check fire 45 seconds
     * after startTimerHandle.
     */
    final int DELAY = 45000;
    String activityStarturl = null;

    /**
     * Only written and read by test, which loads a bundled asset page.
     */
    String url = null;

    /** ツールバーまわりの処理 **/
    Toolbar toolbar;
    /**
     * Menu button wired in initView to open the language setting screen.
     */
    Button languageSetting;
    ScrollView scrollview;

    /** WebView **/
    WebView webView;

    /** CERデータユーティリティ **/
    Util util = new Util();

    /** JavaScript呼び出しフラグ **/
    boolean isJSCallback = false; // false: 通常起動
    int jsCallbackType = 0;             // 0:通常起動 1:barcode / 2:passport
    /**
     * Set by barcode or passport before another screen opens, and read when onResume sees
     * isJSCallback to decide which URL to load back.
     */
    String jsCallbackUrl = "";          // JavaScriptから指定されたコールバック先
    String jsCallbackFunctionType = ""; // JavaScriptから指定されたコールバック先ファンクション種別

    String jsCallbackIccid = "";        // JavaScriptから指定されたICCID

    // json http
    boolean isAPIRunning = false;

    // 設定画面フラグ
    boolean isToolbarActivated = false;

    // コンテキスト
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        //Firebase初期化
        initFirebase();

        // GPSのイベントを取得
        initGPSLocation();

        // View初期化
        initView();

        // The push extra is removed from the same Intent object that onResume reads right after
        // onCreate, so the push branch there does not start the API call a second time.
        Intent intent = getIntent();
        if(util.isPushLaunch(intent)) {// PUSH通知
            // Marks the launch as push-originated; apiPersonalWebview sends this flag via
            // util.getPushFlag and resets it to 0 after a successful response.
            util.setPushFlag(this, "1");
            intent.removeExtra(Util.PUSH_ACTION_USER_CONTENT); // 処理済みのPUSHは再開時に扱わない
            apiPersonalStart();
        } else if(isJSCallback) { //JS からのコールだった場合
            isJSCallback = false; // 一度戻ってきたらとりあえず解除
            if(util.isJsCallCancel(this)) {
                //キャンセルされた場合はエラー用URLを読み込む
                util.clearJsCallCancel(this); // キャンセルフラグをクリア
                String urlJSError = getJSErrorUrl(jsCallbackUrl);
                loadWebview(urlJSError);
            } else {
                loadWebview(jsCallbackUrl);
            }
        } else { // 通常起動
            apiPersonalStart();
        }

        // Opens the 45-second window after which GPS updates are dropped if no location was
        // stored; any previously stored location is cleared first.
        startTimerHandle();

        Log.d(TAG, "getDeviceAppparams: " + util.getDeviceAppparams());
        Log.d(TAG, "getCurrentLanguageCode: " + util.getCurrentLanguageCode(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Runs on every return to the foreground, so the launcher badge is cleared each time the
        // screen is shown.
        this.util.removeAppBadgeNumber(this);

        Intent intent = getIntent();
        if(Util.isPushLaunch(intent)) {// PUSH通知
            util.setPushFlag(this, "1");
            intent.removeExtra(Util.PUSH_ACTION_USER_CONTENT); // 処理済みのPUSHは再開時に扱わない
            apiPersonalStart();
        } else if(util.isAppLaunchStatus(this) == false){
            gotoLanguageSetting();
        } else if(isJSCallback) { //JS からのコールだった場合
            isJSCallback = false; // 一度戻ってきたらとりあえず解除
            if(util.isJsCallCancel(this)) {
                //キャンセルされた場合はエラー用URLを読み込む
                util.clearJsCallCancel(this); // キャンセルフラグをクリア
                String urlJSError = getJSErrorUrl(jsCallbackUrl);
                loadWebview(urlJSError);
            } else {
                loadWebview(jsCallbackUrl);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent(), intent = " + intent);

        super.onNewIntent(intent);

        // Replacing the stored intent lets the onResume that follows see a push that arrived while
        // this activity already existed.
        setIntent(intent);
    }


    @Override
    protected void onStart() {

        super.onStart();

        Log.d(TAG, "onStart(), somestring = " + getIntent().getStringExtra("somestring"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // GPSのイベント終了
        if (locationManager != null) {
            // Stops GPS callbacks to this listener so the location service no longer calls a
            // destroyed activity.
            locationManager.removeUpdates(this);
        }
    }

    //--------------------------------------------//
    ///@brief URLテスト
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void test()
    {
        url = "file:///android_asset/webtest.html";
        loadWebviewFullUrl(url);
    }

    //--------------------------------------------//
    ///@brief Firebase初期化
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void initFirebase()
    {
        // Notification channels are needed from Android 8.0 onward; the id and name come from
        // string resources, and the channel uses low importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName  = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // FCM
        if (getIntent().getExtras() != null) {
            // Only logs each key and value of the launching intent's extras; nothing is stored.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
    }

    //--------------------------------------------//
    ///@brief View初期化
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    private void initView()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        // Webview関連
        webView = (WebView) findViewById(R.id.webview);
        // CHKWebViewClient sends off-site navigations to an external app and cancels pages with
        // certificate errors; CHKWebChromeClient shows JavaScript confirm dialogs as native
        // alerts.
        webView.setWebViewClient(new CHKWebViewClient());
        webView.setWebChromeClient(new CHKWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods of WebViewJavaScriptInterface to page scripts
        // as JSInterface, for example JSInterface.barcode(...).
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "JSInterface");

        // 言語設定
        languageSetting = (Button) findViewById(R.id.btn_menu);
        languageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoLanguageSetting();
            }
        });
    }

    //--------------------------------------------//
    ///@brief Webviewの表示指示
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void loadWebview(String baseUrl)
    {
        Log.d(TAG, "loadWebview baseUrl:" + baseUrl);
        // getFullUrl returns baseUrl unchanged, so the URL is loaded as given.
        String fullUrl = getFullUrl(baseUrl, 0);
        loadWebviewFullUrl(fullUrl);
        // Only INVISIBLE is switched to VISIBLE; a GONE view stays hidden.
        if(webView.getVisibility() == View.INVISIBLE){
            webView.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------------------------//
    ///@brief Webviewの表示指示
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void loadWebviewFullUrl(String url)
    {
        Log.d(TAG, "loadWebviewFullUrl url:" + url);
        webView.loadUrl(url);
    }

    //--------------------------------------------//
    ///@brief エラー通知用URLの生成
    ///@param
    ///@return
    ///@note Web側にエラーを通知する URL を返す
    //--------------------------------------------//
    String getJSErrorUrl(String urlBase)
    {
        String errorUrl = null;
        String pattern = "?"; // クエリの区切り文字
        // Picks the separator for the error flag: page?id=1 becomes page?id=1&error_type=NG, while
        // page becomes page/?error_type=NG.
        if(urlBase.toLowerCase().contains(pattern) == true) {
            // 元々 ? がある場合
            errorUrl = urlBase + "&error_type=NG"; // & parameter をつける
        } else {
            errorUrl = urlBase + "/?error_type=NG"; // ? パラメータ形式をつける
        }

        return(errorUrl);
    }


    //--------------------------------------------//
    ///@brief SimCard画面への遷移
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void gotoSimCard(String functionCode, String strNextUrl)
    {
        Log.d(TAG, "gotoSimCard start");

        // Starts the SIM card scanning screen with the page's function code and next URL; the URL
        // reloaded on return is kept separately in jsCallbackUrl.
        Intent nextIntent = new Intent(this, SimcardZBarActivity.class);
        Bundle extras = new Bundle();
        extras.putString("funtionCode", functionCode);
        extras.putString("strNextUrl", strNextUrl);
        nextIntent.putExtras(extras);
        startActivity(nextIntent);

        Log.d(TAG, "gotoSimCard end");
    }

    //--------------------------------------------//
    ///@brief CerPhoto画面への遷移
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void gotoCerphoto(String functionCode, String strNextUrl, String iccid)
    {
        Log.d(TAG, "gotoCerphoto start");

        // Besides the function code and next URL, the ICCID chosen in passport is passed along.
        Intent nextIntent = new Intent(this, CerphotoActivity.class);
        Bundle extras = new Bundle();
        extras.putString("funtionCode", functionCode);
        extras.putString("strNextUrl", strNextUrl);
        extras.putString("iccid", iccid);
        extras.putString("fromWebview", "1"); // Webviewからの遷移
        nextIntent.putExtras(extras);
        startActivity(nextIntent);

        Log.d(TAG, "gotoCerphoto end");
    }


    //--------------------------------------------//
    ///@brief ErrorInfo画面への遷移
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void gotoErrorInfo(int callSource, String errorCode)
    {
        Log.d(TAG, "gotoErrorInfo start");

        // Opens the network confirmation screen; no extras are attached to the intent.
        Intent nextIntent = new Intent(this, NetworkConfirmActivity.class);
        startActivity(nextIntent);

        Log.d(TAG, "gotoErrorInfo end");
    }

    //--------------------------------------------//
    ///@brief LaunguageSetting画面への遷移
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void gotoLanguageSetting()
    {
        Log.d(TAG, "gotoLanguageSetting start");

        Intent nextIntent = new Intent(this, LanguageSettingActivity.class);
        startActivity(nextIntent);

        Log.d(TAG, "gotoLanguageSetting end");
    }


    //--------------------------------------------//
    ///@brief GPS関連のObject
    ///@param 
    ///@return 
    ///@note 
    //--------------------------------------------//
    LocationManager locationManager;

    //--------------------------------------------//
    ///@brief GPS情報の初期設定
    ///@param 
    ///@return 
    ///@note 
    //--------------------------------------------//
    void initGPSLocation()
    {
        // Without fine location permission, a request with code 1000 is made and
        // onRequestPermissionsResult continues with locationStart once the user grants it;
        // otherwise locationStart runs immediately.
        if ((ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            //未許可の場合、ダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        } else {
            // 許可済みの場合、位置情報の更新を開始する
            locationStart();
            // Asks for GPS fixes at most every 1000 ms and only after 50 m of movement; each fix
            // is delivered to onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Passes longitude before latitude, the argument order util.setLocationInfo takes;
            // checkLocationManager later asks util whether a location was stored.
            util.setLocationInfo(this,location.getLongitude(), location.getLatitude());
            Log.d("debug", "Latitude:" + location.getLatitude());
            Log.d("debug", "Longitude:" + location.getLongitude());
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only logs provider status changes; no status alters behaviour.
        switch (status) {
            case LocationProvider.AVAILABLE:
                Log.d("debug", "LocationProvider.AVAILABLE");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                break;
            default:
                break;
        }
    }

    // GPS取得スタート
    private void locationStart(){
        Log.d("debug", "locationStart()");

        // LocationManager インスタンス生成
        locationManager =(LocationManager) getSystemService(LOCATION_SERVICE);
        // If no location service is returned or GPS is switched off, the system location settings
        // screen opens so the user can enable it, and execution still continues to the permission
        // check.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d("debug","location manager Enabled");
        }else {
            // GPSを設定するように促す
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
            Log.d("debug","not gpsEnable, startActivity");
        }

        // Checked again because onRequestPermissionsResult also enters this method; request code
        // 1000 ties the user's answer back to that callback.
        if ((ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            //未許可の場合、ダイアログを表示する 1000は自分で決める値
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            Log.d("debug", "checkSelfPermission false");
            return;
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1000:
                // An empty grantResults array means the request was interrupted, so location
                // starts only on an explicit grant of the first permission.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    //許可された場合
                    Log.d("debug", "checkSelfPermission true");

                    locationStart();

                }
                break;
            default:
                break;
        }
    }

    //--------------------------------------------//
    ///@brief 45秒のタイムアウトチェック起動
    ///@param 
    ///@return 
    ///@note 
    //--------------------------------------------//
    void startTimerHandle()
    {
        Log.d(TAG, "startTimerHandle start");

        // locationされたかフラグを設定してあればクリアしておく
        util.removeLocationInfo(this);

        Log.d(TAG, "startTimerHandle location status:" + util.getLocationStatus(this));

        // handlerの登録
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationManager();
            }
        }, DELAY);
    }


    //--------------------------------------------//
    ///@brief 45秒のタイムアウトチェック
    ///@param 
    ///@return 
    ///@note 
    //--------------------------------------------//
    void checkLocationManager()
    {
        Log.d(TAG, "checkLocationManager start");

        // If util still reports no location 45 seconds after startTimerHandle, GPS updates are
        // removed to stop waiting; once a location has arrived, updates keep running until
        // onDestroy.
        if (util.getLocationStatus(this) == false && locationManager != null) {
            locationManager.removeUpdates(this);
            Log.d(TAG, "checkLocationManager stop");
        }

        Log.d(TAG, "checkLocationManager end");
    }




    //--------------------------------------------//
    ///@brief タイトルバーを表示しない
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void hideTitlebar()
    {
        // isToolbarActivated mirrors the toolbar visibility set here and in showTitlebar.
        toolbar.setVisibility(View.GONE);
        isToolbarActivated = false;
    }

    //--------------------------------------------//
    ///@brief タイトルバーを表示する
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void showTitlebar()
    {
        toolbar.setVisibility(View.VISIBLE);
        isToolbarActivated = true;
    }


    //--------------------------------------------//
    ///@brief webview読み込み用URLの取得
    ///@param
    ///@return String:読み込むURL（現状はベースURLそのまま）
    ///@note
    //--------------------------------------------//
    String getFullUrl(String baseUrl, int callSource)
    {
        String retUrl = baseUrl; // ベースはベース

        return(retUrl);
    }

    //--------------------------------------------//
    ///@brief 個人化初期処理
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void apiPersonalStart()
    {
        // Sends the stored app number; on success the returned number is saved before
        // apiPersonalWebview is chained, so the second call reads the saved value.
        APIManager apiManager = new APIManager();

        apiManager.apiPersonalStart(util.getAppNumber(this), getApplicationContext(), new APIManager.ActionResponseListener() {
            public void receivedata(int responseCode, String appNumber, String message, String responseData) {
                Log.d(TAG, "personalStart statusCode:" + responseCode);
                Log.d(TAG, "personalStart appNumber:" + appNumber);

                // Result codes map to the error codes passed to gotoErrorInfo: HTTP failure gives
                // 0, an unknown app number gives 50, and anything else gives 99.
                if (responseCode == APIManager.STATUS_HTTP_FAIL) {
                    // 接続エラー
                    gotoErrorInfo(9, "0");
                } else if (responseCode == APIManager.STATUS_SUCCESS) {
                    // 正常終了時はappNumberを保存してWebview処理へ
                    util.setAppNumber(WebviewActivity.this, appNumber);
                    apiPersonalWebview();
                } else if (responseCode == APIManager.STATUS_APP_NUMBER_NOT_EXIST) {
                    gotoErrorInfo(9, "50");
                } else {
                    // その他のエラー
                    gotoErrorInfo(9, "99");
                }

            }

        });

    }


    //--------------------------------------------//
    ///@brief 個人化Webview処理
    ///@param
    ///@return
    ///@note
    //--------------------------------------------//
    void apiPersonalWebview()
    {
        APIManager apiManager = new APIManager();

        // Sends the app number, language, ICCID, push flag and GPS code read from util; the push
        // flag is 1 after a push launch.
        apiManager.apiPersonalWebview(util.getAppNumber(this), util.getLanguageCode(this), util.getICCID(this), util.getPushFlag(this), util.getGPSCode(this), this, new APIManager.ActionResponseListener()  {
            public void receivedata(int responseCode, String urlBase, String message, String responseData){
                Log.d(TAG, "apiPersonalWebview statusCode:" + responseCode);
                Log.d(TAG, "apiPersonalWebview returnUrl:" + urlBase);

                // Both success codes reset the push flag to 0, so later starts are not reported as
                // push launches, load the returned URL, and then try token registration.
                if(responseCode == APIManager.STATUS_HTTP_FAIL)
                {
                    // 接続エラー
                    gotoErrorInfo(9, "0");
                }
                else if(responseCode == APIManager.STATUS_SUCCESS ||
                        responseCode == APIManager.STATUS_SUCCESS_1) {


                    // PUSHフラグを解除
                    util.setPushFlag(getApplicationContext(), "0");

                    // 返却URLを表示
                    loadWebview(urlBase);

                    // プッシュトークンの登録を試みる
                    executeTokenApi();

                } else if(responseCode == APIManager.STATUS_APP_NUMBER_NOT_EXIST)
                {
                    // errorInfoに画面遷移
                    gotoErrorInfo(9, "50");
                } else if (responseCode == APIManager.STATUS_ICCID_NOT_EXIST ||
                        responseCode == APIManager.STATUS_ICCID_INIT_NOT_FINISHED){
                    // 52 / 53 はiccidを削除
                    util.removeICCID(getApplicationContext());

                    // errorInfoに画面遷移
                    gotoErrorInfo(9, String.valueOf(responseCode));

                } else
                {
                    // Errorinfoに画面遷移
                    gotoErrorInfo(9, "99");
                }
            }

        });

    }


    //--------------------------------------------//
    ///@brief プッシュトークンの登録
    ///@param
    ///@return 
    ///@note 未登録または変更があった場合のみ登録する
    //--------------------------------------------//
    private void executeTokenApi()
    {
        Log.d("", "################### executeTokenApi start.");

        APIManager apiManager = new APIManager();

        String appNumber = util.getAppNumber(this);
        String newTokenId = util.getPushTokenId(this) ;
        String registeredTokenId = util.getRegisteredTokenId(this);

        // Registers only when a token exists and differs, ignoring case, from the last registered
        // one: with abc registered and ABC new, nothing is sent, and an empty new token is never
        // sent.
        if(newTokenId.equalsIgnoreCase("") == false &&
                newTokenId.equalsIgnoreCase(registeredTokenId) == false) {

            apiManager.apiPersonalRegisterTokenId(appNumber, newTokenId, this, new APIManager.ActionResponseListener() {
                public void receivedata(int responseCode, String appNumber, String message, String responseData){
                    if(responseCode == APIManager.STATUS_SUCCESS) {
                        // The registered token is updated only on success, so after a failed call
                        // the token is sent again on the next successful apiPersonalWebview.
                        util.setRegisteredTokenId(getApplicationContext(), newTokenId);
                    }

                    Log.d(TAG, "################### executeTokenApi end.");
                }

            });
        }
    }



    final class CHKWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView that the app shows the dialog itself; the OK and
            // Cancel buttons confirm or cancel the JsResult, which resumes the page's confirm()
            // call with true or false.
            new AlertDialog.Builder(WebviewActivity.this.context).setTitle("Confirm").setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            result.cancel();
                        }
                    })
                    .create().show();
            return true;
        }
    }

    public class CHKWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // 自サイト以外のページはJSInterfaceを持たない外部ブラウザで開く
            Uri uri = Uri.parse(url);
            // A navigation that is not https, or whose host differs from the host of
            // Util.WEBVIEW_HOST, goes to an external app through ACTION_VIEW, and returning true
            // keeps it out of this WebView and its JSInterface; an http link on the same host is
            // still sent outside.
            if (!"https".equals(uri.getScheme()) || !Uri.parse(Util.WEBVIEW_HOST).getHost().equals(uri.getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the link, it is only logged and dropped.
                    Log.d(TAG, e.toString());
                }
                return true;
            }
            view.loadUrl(url);

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        public boolean shuldOverrideKeyEvent(WebView view, KeyEvent event)
        {
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error)
        {
            handler.cancel(); // SSL証明書エラー時は読み込みを中止する
        }


    }

    /**
     * JSからコール出来る処理
     */
    public class WebViewJavaScriptInterface {

        private Context context;

        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void barcode(String data) {
            // data must hold at least a function code and a next URL separated by single spaces:
            // F1 next.html gives functionCode F1 and strNextUrl next.html.
            String[] params = data.split(" "); // スペースで区切る
            final String functionCode = params[0];
            final String strNextUrl = params[1];

            // Activityからの遷移フラグを設定
            isJSCallback = true;
            jsCallbackType = 1;

            // These fields are set before the screen changes so that onResume, on return, loads
            // strNextUrl or its error form.
            jsCallbackFunctionType = functionCode;
            jsCallbackUrl = strNextUrl;

            // JavaScript bridge calls arrive on a background thread, so the screen change is
            // posted to the UI thread after the callback fields are already set.
            WebviewActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // SIMカードインストール処理画面へ
                    gotoSimCard(functionCode, strNextUrl);

                }
            });
            Log.d(this.getClass().getSimpleName(), "barcode called.");
            Log.d(this.getClass().getSimpleName(), "barcode functionCode:" + functionCode);
            Log.d(this.getClass().getSimpleName(), "barcode strNextUrl:" + strNextUrl);

        }

        @JavascriptInterface
        public void passport(String data) {
            String[] params = data.split(" ");
            final String functionCode = params[0];
            final String strNextUrl = params[1];
            // The stored ICCID is the default and a third token overrides it, so F2 next.html X
            // uses X while F2 next.html uses the stored value.
            String strICCID = util.getICCID(WebviewActivity.this);
            if(params.length == 3) { // iccidが指定されている場合
                strICCID = params[2];
            }

            // Activityからの遷移フラグを設定
            isJSCallback = true;
            jsCallbackType = 2;

            jsCallbackFunctionType = functionCode;
            jsCallbackUrl = strNextUrl;
            jsCallbackIccid = strICCID;

            final String finalIccid = strICCID;

            WebviewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // CerPhoto画面へ
                    gotoCerphoto(functionCode, strNextUrl,finalIccid);
                }
            });

        }

    }



}
