/*
 * Holds the app's saved settings and fixed values in one place. Most instance methods read or
 * write one entry in the private preference file named by PREF_DATA_KEY. Each writer saves with
 * apply, which updates the in-memory copy at once and writes to disk in the background, so a
 * getter called right after a setter sees the new value. The badge count is kept both in
 * preferences and on the launcher icon through ShortcutBadger. The language methods settle on one
 * of nine supported codes and turn a code into a Locale or a localized string. The remaining
 * helpers check intent extras for a push message id, name photo files by timestamp and build
 * device, OS and version query parameters.
 */
package jp.ne.taldadex.comst.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Util has no instance fields, so any new Util() behaves like any other, and the static members
 * need no instance at all.
 */
public class Util {

    /**
     * These string values are the keys actually stored on disk, so changing one makes data saved
     * earlier unreadable through the new key.
     */
    static final String APP_NUMBER = "app_number";
    static final String APP_BADGE_NUMBER = "app_badge_number";
    static final String APP_LAUNCH_STATUS = "app_launch_status";
    static final String LANGUAGE_CODE = "language_code";
    static final String ICCID = "iccid";
    static final String PUSH_FLAG = "push_flag";
    static final String PASS_CODE = "pass_code";
    static final String PUSH_TOKEN_ID = "push_token_id";
    /**
     * The stored key is the literal "registed_token_id", not the constant's name, and it must stay
     * exactly as written to keep reading tokens saved earlier.
     */
    static final String REGISTERED_TOKEN_ID = "registed_token_id";
    static final String SALESAGENT_LOGIN_ID = "salesagent_login_id";
    static final String SALESAGENT_LOGIN_PASSWORD = "salesagent_login_password";
    static final String JS_CALL_CANCEL = "js_call_cancel";

    /**
     * setLocationInfo writes these three keys together and removeLocationInfo removes them
     * together; the status flag tells readers whether the two floats hold a real position.
     */
    static final String KEY_LOCATION_LONGITUDE = "key_Location_longitude";
    static final String KEY_LOCATION_LATITUDE = "key_Location_latitude";
    static final String KEY_LOCATION_STATUS = "key_Location_status";

    /**
     * Every accessor in this class opens this same file name with MODE_PRIVATE, so all of them
     * share one set of entries.
     */
    static final String PREF_DATA_KEY = "app_data";

    public static final String API_HOST = "https://api.app.example/";
    public static final String WEBVIEW_HOST = "https://enduser.app.example/**********/*******/";

    //API接続先向け
    public static final String API_SALESAGENT_TOKEN_REGISTER_URL = API_HOST + "token_register";
    /**
     * Each endpoint is API_HOST followed by a path, so changing API_HOST moves every one of these
     * URLs at once.
     */
    public static final String API_SALESAGENT_WEBVIEW_URL = API_HOST + "salesagent_webview";
    public static final String API_SALESAGENT_ICCID_REGISTER_URL = API_HOST + "salesagent_iccid-register";
    public static final String API_SALESAGENT_IMAGE_REGISTER_URL = API_HOST + "salesagent_image-register";
    public static final String API_PERSONAL_LANGUAGE_CHANGE_URL = API_HOST + "personal_language_change";
    public static final String API_PERSONAL_TOKEN_REGISTER_URL = API_HOST + "personal_token";
    public static final String API_PERSONAL_START_URL = API_HOST + "personal_start";
    public static final String API_PERSONAL_WEBVIEW_URL = API_HOST + "personal_webview";
    public static final String API_PERSONAL_ICCID_REGISTER_URL = API_HOST + "personal_iccid-register";

    public static final String API_PERSONAL_IMAGE_REGISTER_URL = API_HOST + "personal_image-register";
    public static final String API_TEST = "http://api-test.app.example/api_test.php";

    /**
     * isPushAction and isPushLaunch look for this extras key, and they count the launch as a push
     * only when its value is a non-null String.
     */
    public static final String PUSH_ACTION_USER_CONTENT = "google.message_id";

    /**
     * These are intent extra keys; the spelling "funtionCode" is the real key, and sender and
     * receiver must use the same literal.
     */
    public static final String KEY_STR_NEXT_URL = "strNextUrl";
    public static final String KEY_FUNCTION_CODE = "funtionCode";
    public static final String KEY_FROM_WEBVIEW = "fromWebview";
    public static final String KEY_ICCID = "iccid";

    //言語種別コード(ISO 639-1準拠した形)
    public static final String LANGUAGE_JA = "ja";    //日本語
    /**
     * These nine codes are exactly the set that isValidLanguageCode accepts and
     * getLocaleByLanguageCode maps, so a new language needs both methods updated.
     */
    public static final String LANGUAGE_EN = "en";    //英語
    public static final String LANGUAGE_ZH = "zh";   //中国語(北京語)
    public static final String LANGUAGE_KO = "ko";   //韓国語
    public static final String LANGUAGE_TH = "th";   //タイ語
    public static final String LANGUAGE_VI = "vi";   //ベトナム語
    public static final String LANGUAGE_NE = "ne";   //ネパール語
    public static final String LANGUAGE_ES = "es";   //スペイン語
    public static final String LANGUAGE_PT = "pt";   //ポルトガル語

    //画面起動リクエストコード
    public final static int LANGUAGE_SETTING_REQUEST_CODE = 1001;
    /**
     * The three request codes differ from each other, so a result handler can tell which screen
     * returned.
     */
    public final static int SIMCARD_REQUEST_CODE = 1002;
    public final static int CERPHOTO_REQUEST_CODE = 1003;

    /****************************************************************************************************************************************************
     * Util class methods
     ****************************************************************************************************************************************************/

    /*アプリのバッヂの追加　*/
    public void setAppBadgeNumber(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);

        // A missing entry reads as 0, so the first call stores 1. Each call adds one, for example
        // stored 3 becomes 4.
        int appBadgeNum = pref.getInt(APP_BADGE_NUMBER, 0) + 1;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(APP_BADGE_NUMBER, appBadgeNum);

        editor.apply();

        // The badge gets the same value that was just saved, so the launcher icon and the stored
        // count agree.
        ShortcutBadger.applyCount(context, appBadgeNum);
    }

    /*アプリのバッヂ数を取得　*/
    public int getAppBadgeNumber(Context context) {

        // Returns 0 when no badge count has ever been stored.
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getInt(APP_BADGE_NUMBER, 0);
    }

    /*アプリのバッヂをクリア*/
    public void removeAppBadgeNumber(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(APP_BADGE_NUMBER, 0);
        editor.apply();

        // Passing 0 clears the badge on launchers that support one.
        ShortcutBadger.applyCount(context, 0);
    }


    /*アプリの起動済み状態を設定*/
    public void setAppLaunchStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(APP_LAUNCH_STATUS, true);
        editor.apply();
    }

    /*アプリの起動状態のチェック*/
    public Boolean isAppLaunchStatus(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        // Because the default is false, this returns true only after setAppLaunchStatus has run at
        // least once, and nothing in this class sets it back to false.
        Boolean launchStatus = pref.getBoolean(APP_LAUNCH_STATUS, false);

        Log.d("Util", "launchStatus:" + launchStatus);

        return launchStatus;
    }

    /*アプリ番号の保存*/
    public void setAppNumber(Context context, String strNum) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(APP_NUMBER, strNum);
        editor.apply();
    }

    /*アプリ番号の取得*/
    public String getAppNumber(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        // Returns "" when no number has been saved, so callers can treat an empty string as unset.
        return pref.getString(APP_NUMBER, "");
    }

    /*言語コードの保存*/
    public void setLanguageCode(Context context, String code) {

        SharedPreferences sp = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LANGUAGE_CODE, code);
        editor.apply();
    }

    /*言語コードの取得*/
    public String getLanguageCode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        // When no code is saved, the fallback comes from the device locale. For example, a French
        // device yields "en". The fallback is computed on every call, even when a code is stored,
        // because the argument is evaluated before getString runs.
        return pref.getString(LANGUAGE_CODE, getCurrentLanguageCode(context));
    }

    /*ICCIDの保存*/
    public void setICCID(Context context, String iccid) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(ICCID, iccid);
        editor.apply();
    }

    /*ICCIDの取得*/
    public String getICCID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getString(ICCID, "");
    }

    /*ICCIDの削除*/
    public void removeICCID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // After removal getICCID returns "", the same result as for an ICCID that was never saved.
        editor.remove(ICCID);
        editor.apply();
    }

    /*プッシュ通知フラグの保存*/
    public void setPushFlag(Context context, String pushFlag) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PUSH_FLAG, pushFlag);
        editor.apply();
    }

    /*プッシュ通知フラグの取得*/
    public String getPushFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        // A flag that was never saved reads as "0".
        return pref.getString(PUSH_FLAG, "0");
    }

    /*PassCodeの保存*/
    public void setPassCode(Context context, String passCode) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PASS_CODE, passCode);
        editor.apply();
    }

    /*PassCodeの取得*/
    public String getPassCode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getString(PASS_CODE, "");
    }

    /*プッシュトークンIDの保存*/
    public void setPushTokenId(Context context, String pushTokenId) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PUSH_TOKEN_ID, pushTokenId);
        editor.apply();
    }

    /*プッシュトークンIDの取得*/
    public String getPushTokenId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getString(PUSH_TOKEN_ID, "");
    }

    /*登録済みトークンIDの保存*/
    public void setRegisteredTokenId(Context context, String registeredTokenID) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(REGISTERED_TOKEN_ID, registeredTokenID);
        editor.apply();
    }

    /*登録済みトークンIDの取得*/
    public String getRegisteredTokenId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getString(REGISTERED_TOKEN_ID, "");
    }

    /*位置情報の保存*/
    public void setLocationInfo(Context context, double longi, double lati) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Coordinates are stored as float, which keeps about seven significant digits. That is
        // enough for the four decimals that getGPSCode prints.
        editor.putFloat(KEY_LOCATION_LONGITUDE, (float) longi);//経度

        editor.putFloat(KEY_LOCATION_LATITUDE, (float) lati);//緯度

        // The flag goes into the same edit as the coordinates, and an editor's changes are applied
        // together, so readers see all three values from one call.
        editor.putBoolean(KEY_LOCATION_STATUS, true);//位置情報フラグ

        editor.apply();
    }

    /*位置情報の削除*/
    public void removeLocationInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_LOCATION_LONGITUDE);
        editor.remove(KEY_LOCATION_LATITUDE);
        editor.remove(KEY_LOCATION_STATUS);
        editor.apply();
    }

    /*位置情報フラグの取得*/
    public boolean getLocationStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_LOCATION_STATUS, false);
    }

    /*経度の取得*/
    public float getLongitude(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored, and 0 is also a valid coordinate, so check
        // getLocationStatus before trusting this value; getGPSCode does so.
        return pref.getFloat(KEY_LOCATION_LONGITUDE, 0);
    }

    /*緯度の取得*/
    public float getLatitude(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getFloat(KEY_LOCATION_LATITUDE, 0);
    }

    /*gps情報*/
    public String getGPSCode(Context context) {
        if (getLocationStatus(context) == true) {
            // Longitude comes first, then latitude, each with four decimals, e.g.
            // "139.6917,35.6895", with a dot in any locale. When no location is saved the result is "".
            return String.format(Locale.US, "%.4f,%.4f", getLongitude(context), getLatitude(context));
        } else {
            return "";
        }
    }


    /*SaleAgentログイン情報の設定*/
    public void setSalesagentLoginInfo(Context context, String login_id, String login_password) {

        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // ID and password are written in one edit, so they are saved together.
        editor.putString(SALESAGENT_LOGIN_ID, login_id);
        editor.putString(SALESAGENT_LOGIN_PASSWORD, login_password);

        editor.apply();
    }

    /*SaleAgentログインID取得*/
    public String getSalesagentLoginId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getString(SALESAGENT_LOGIN_ID, "");
    }

    /*SaleAgentログインPASSWORD取得*/
    public String getSalesagentLoginPassword(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        return pref.getString(SALESAGENT_LOGIN_PASSWORD, "");
    }

    /*SalesAgentログイン情報の削除*/
    public void removeSalesagentLoginId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Despite the method's name, this removes both the login ID and the password.
        editor.remove(SALESAGENT_LOGIN_ID);
        editor.remove(SALESAGENT_LOGIN_PASSWORD);
        editor.apply();
    }

    /*JSからネイティブメソッド処理結果キャンセルフラグの設定*/
    public synchronized void setJsCallCancel(Context context) {
        // synchronized locks only this Util instance, so calls made through two different Util
        // objects are not serialized against each other.
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(JS_CALL_CANCEL, true);

        editor.apply();
    }

    /*JSからネイティブメソッド処理結果キャンセルフラグのクリア*/
    public synchronized void clearJsCallCancel(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(JS_CALL_CANCEL, false);

        editor.apply();
    }

    /*JSからネイティブメソッド処理結果キャンセルフラグの取得*/
    public synchronized boolean isJsCallCancel(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_DATA_KEY, Context.MODE_PRIVATE);
        // The flag reads false until setJsCallCancel has stored true.
        return pref.getBoolean(JS_CALL_CANCEL, false);
    }

    /****************************************************************************************************************************************************
     * 言語
     ****************************************************************************************************************************************************/

    /**
     * Typical language codes 获取支持的语言代码
     */

    public String getCurrentString(Context context, String language_id) {

        // The result depends only on Locale.getDefault(). A supported code passes through
        // unchanged and anything else becomes "en", so "fr" gives "en".
        String current_lang = Locale.getDefault().getLanguage();
        String valid_lan = "en";
        if (isValidLanguageCode(current_lang)) {
            valid_lan = current_lang;
        }
        return valid_lan;

    }

    /*設定言語判断処理*/
    public boolean isValidLanguageCode(String language) {

        // The match is exact and case-sensitive, so "JA" or "ja-JP" is rejected, and a null
        // argument throws NullPointerException.
        return (language.equals(LANGUAGE_JA) || language.equals(LANGUAGE_EN) || language.equals(LANGUAGE_ZH) ||
                language.equals(LANGUAGE_KO) || language.equals(LANGUAGE_TH) || language.equals(LANGUAGE_VI) || language.equals(LANGUAGE_NE) || language.equals(LANGUAGE_ES) || language.equals(LANGUAGE_PT));
    }

    /*言語コードからロケールの取得*/
    public static Locale getLocaleByLanguageCode(String languageCode) {

        // An unsupported code falls through to the device default locale rather than English,
        // unlike getCurrentLanguageCode. A null code throws NullPointerException at the switch.
        Locale selectedLocale = Locale.getDefault(); //デフォルトに言語系
        switch (languageCode) {

            case Util.LANGUAGE_JA:
                selectedLocale = Locale.JAPANESE;
                break;

            case Util.LANGUAGE_EN:
                selectedLocale = Locale.ENGLISH;
                break;

            case Util.LANGUAGE_ZH:
                selectedLocale = Locale.CHINESE;
                break;

            case Util.LANGUAGE_KO:
                selectedLocale = Locale.KOREAN;
                break;

            case Util.LANGUAGE_TH:
                // Locale has no constants for these languages, so the Locale is built directly
                // from the two-letter code.
                selectedLocale = new Locale("th");
                break;

            case Util.LANGUAGE_VI:
                selectedLocale = new Locale("vi");
                break;

            case Util.LANGUAGE_NE:
                selectedLocale = new Locale("ne");
                break;

            case Util.LANGUAGE_ES:
                selectedLocale = new Locale("es");
                break;

            case Util.LANGUAGE_PT:
                selectedLocale = new Locale("pt");
                break;

            default:
                break;
        }

        return selectedLocale;
    }

    /*指定リソースIDから言語設定別の文字列を取得*/
    public static String getLocaleStringResource(Context context, int resourceId, String language) {
        String result;

        Locale locale = new Locale(language);
        // The configuration is a copy, so the app's own resources keep their locale; the lookup
        // runs against a separate context. Android's resource fallback applies, so a language with
        // no matching resource folder gets the default strings.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(configuration);
        result = localizedContext.getText(resourceId).toString();

        return result;
    }

    /*現在のロケール(言語設定)取得*/
    @SuppressWarnings("deprecation")
    Locale getCurrentLocale(Context context) {
        Locale locale = null;

        // From API 24 the configuration holds a list of locales and the first is the primary one;
        // older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        return locale;
    }

    /*現在の言語コード取得*/
    public String getCurrentLanguageCode(Context context) {

        Locale currentLocale = getCurrentLocale(context);
        String langCode = currentLocale.getLanguage();
        // Any code outside the supported nine becomes English, so "de" gives "en".
        if (!isValidLanguageCode(langCode)) {
            langCode = LANGUAGE_EN;
        }

        return langCode;
    }

    /****************************************************************************************************************************************************
     * PUSHアクションの有無の取得
     ****************************************************************************************************************************************************/
    public boolean isPushAction(Context context, Bundle bundle) {

        boolean isAction = false;

        if (bundle == null) {
            return false;
        }

        // The loop stops at the first matching key whose value is not null; an empty bundle, a
        // missing key or a null value returns false.
        Iterator<String> keys = bundle.keySet().iterator();

        String key;
        while (keys.hasNext()) {
            key = keys.next();
            if (key.equals(PUSH_ACTION_USER_CONTENT)) {
                String pushMessageId = (String) bundle.get(key);
                if (pushMessageId != null) {
                    return true;
                }
            }
        }

        return isAction;
    }

    /**
     * 获取本地时间
     * @return  strImgFileName    写真ファイルの配置先のフングファイル名を取得する
     */
    public static String getCurrentImageFileName(String strBaseName) {

        // The name is the base name, a hyphen, eight date digits, an underscore, six 24-hour time
        // digits and ".jpg", in the default time zone. Two calls within the same second return the
        // same name.
        String strDateFmt = "-yyyyMMdd_HHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFmt);
        Date now = new Date(System.currentTimeMillis());

        String strImgFileName = strBaseName + sdf.format(now) + ".jpg"; // 当前时间设置为名字加上后缀才行。
        return strImgFileName;

    }

    /*プッシュ通知による起動か否かを判断する*/
    public static boolean isPushLaunch(Intent intent) {

        // These debug logs print the intent, its extras and every key, which helps trace how the
        // app was started.
        Log.d("Util","########## isPushLaunch intent:" + intent);
        if (intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();

        Log.d("Util","########## isPushLaunch bundle:" + bundle);

        if (bundle == null) {
            return false;
        }

        Iterator<String> keys = bundle.keySet().iterator();

        String key;
        while (keys.hasNext()) {
            key = keys.next();
            Log.d("Util","########## isPushLaunch key:" + key);
            if (key.equals(Util.PUSH_ACTION_USER_CONTENT)) {
                String pushMessageId = (String) bundle.get(key);
                if (pushMessageId != null) {
                    return true;
                }
            }
        }

        return false;
    }

    ////デバイス情報
    public String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "maker" with model "Z1" gives "Maker Z1", and
        // model "maker Z1" gives "Maker Z1" without repeating the maker.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    //OS情報
    public String getOSInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    //アプリバージョン情報取得
    public String getAppVersion() {
        // The version is fixed in code rather than read from the package, so this returns
        // "1.0.2(5)" until edited, and getAppShortVersion must be changed to match.
        String versionname = "1.0.2";
        int versioncode = 5;

        return versionname +"(" + versioncode + ")";
    }


    private String capitalize(String s) {
        // Null or empty input returns "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes, so "maker x" becomes "Maker x".
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceAppparams() {
        String inflow_device_info = getDeviceInfo();
        String inflow_os_info = getOSInfo();
        String inflow_app_version = getAppShortVersion();

        // The string starts with "&" so it can be appended to a query that already exists. Values
        // go in as they are, without encoding, so spaces in a model name stay spaces.
        return "&inflow_device=" + inflow_device_info + "&inflow_system_version=" + inflow_os_info + "&inflow_app_version=" + inflow_app_version;
    }
    //アプリバージョン情報取得
    public String getAppShortVersion() {

        // This is the same literal as in getAppVersion, without the build number.
        String versionname = "1.0.2";

        return versionname;
    }

}
