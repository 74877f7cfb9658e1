/*
 * Lets the user pick one of nine display languages from a list and saves the choice only after the
 * server accepts it. onCreate reads the current code from Util, resolves flag and label drawables
 * by name into list items, then builds the list with the current language highlighted. Tapping a
 * row only changes the pending code. OK closes without a call when the code is unchanged;
 * otherwise it sends the code through APIManager, stores it with Util and closes on success, or
 * opens NetworkConfirmActivity on failure.
 */
package jp.ne.taldadex.comst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.ne.taldadex.comst.common.APIManager;
import jp.ne.taldadex.comst.common.Util;

public class LanguageSettingActivity extends Activity{
    private static final String TAG = "LanguageSettingActivity";

    Button btnOK;
    Button btnCancel;

    /**
     * Code in effect when the screen opened; OK compares the pending code against it, ignoring
     * case, to decide whether a server call is needed.
     */
    String languageCodeOrigin;
    
    ListView listView;

    ArrayList<LanguageSettingListItem> items = new ArrayList<LanguageSettingListItem>();

    String packageName;
    Resources resources;

    /**
     * Parallel arrays: index i of countryArray1, countryArray2, languageArrayNormal,
     * languageArrayHighLight and languageArray all describe the same row, so all five must keep
     * the same order and the same length of nine. In countryArray2 only index 1 names a second
     * flag.
     */
    String[] countryArray1 = {"ic_ja", "ic_en1", "ic_zh", "ic_ko", "ic_th", "ic_vi", "ic_ne", "ic_es", "ic_pt"};
    String[] countryArray2 = {"", "ic_en2", "", "", "", "", "", "", ""};

    String[] languageArrayNormal = {"ic_ja_normal", "ic_en_normal", "ic_zh_normal", "ic_ko_normal", "ic_th_normal", "ic_vi_normal", "ic_ne_normal", "ic_es_normal", "ic_pt_normal"};
    String[] languageArrayHighLight = {"ic_ja_highlight", "ic_en_highlight", "ic_zh_highlight", "ic_ko_highlight", "ic_th_highlight", "ic_vi_highlight", "ic_ne_highlight", "ic_es_highlight", "ic_pt_highlight"};

    String[] languageArray = {"ja", "en", "zh", "ko", "th", "vi", "ne", "es", "pt"};
    /**
     * Pending choice: row taps change it, and it is stored through Util only after the server call
     * succeeds.
     */
    String languageCode = "";
    /**
     * Row drawn as selected; getView compares each position against it on every redraw.
     */
    int selectIndex = 0;

    Util util = new Util();

    /**
     * Set before the language change call and cleared in every callback branch, so repeated OK
     * taps while a call is pending start no second call.
     */
    boolean isAPIRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languagesetting);

        languageCodeOrigin = util.getLanguageCode(this);
        languageCode = languageCodeOrigin;

        Log.d(TAG, "onCreate languageCodeOrigin:" + languageCodeOrigin);
        Log.d(TAG, "onCreate languageCode:" + languageCode);

        // resources and packageName must be set before initData, because getDrawableResourceId
        // reads both.
        resources = this.getResources();
        packageName = this.getPackageName();

        // initData must run before initView, since the adapter and the initial selection both read
        // items.
        initData();
        initView();
        
        setLaunchStatus();
    }
    
    /**
     * Records the launch status through Util the first time this screen opens and leaves it
     * untouched when it is already set.
     */
    void setLaunchStatus() {
        if (util.isAppLaunchStatus(this) == false) {
            util.setAppLaunchStatus(this);
        }
    }

    void initView() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new BaseAdapter() {

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                LanguageSettingListItem item;
                // convertView is null only when the list has no row to recycle; the holder caches
                // the three ImageViews in the view's tag so recycled rows skip findViewById.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.list_item_language_setting, null);

                    holder = new ViewHolder();
                    holder.countryIcon1 = (ImageView) convertView.findViewById(R.id.item_country1);
                    holder.countryIcon2 = (ImageView) convertView.findViewById(R.id.item_country2);
                    holder.languageIcon = (ImageView) convertView.findViewById(R.id.item_language);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // リストデータを取得
                item = items.get(position);

                // Both visibility branches are needed because a recycled row may still show the
                // previous row's second flag; an id of 0 means no drawable matched, so that flag
                // is hidden.
                if (item.countryIcon2 == 0) {
                    holder.countryIcon2.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.countryIcon2.setVisibility(View.VISIBLE);
                    holder.countryIcon2.setImageResource(item.countryIcon2);
                }

                holder.countryIcon1.setImageResource(item.countryIcon1);
                holder.languageIcon.setImageResource(item.languageIconNormal);

                // Rows alternate by position: even rows light grey, odd rows light blue, e.g.
                // position 2 grey and position 3 blue.
                convertView.setBackgroundColor((position % 2 == 0) ?
                        Color.argb(255, 243, 243, 243) : Color.argb(255, 231, 238, 248));

                //currentcolor
                if (position == selectIndex) {
                    // The selected row overrides the striped colour with a darker blue and swaps
                    // in the highlight label icon; since this runs on every redraw,
                    // notifyDataSetChanged moves the highlight after a tap.
                    convertView.setBackgroundColor(Color.argb(255, 19, 114, 204));
                    holder.languageIcon.setImageResource(item.languageIconHighlight);
                }

                return convertView;
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public int getCount() {
                return items.size();
            }

            public long getItemId(int position) {
                return position;
            }
        });

        // イベント処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, " position:" + position);
                // Row positions match languageArray indexes because initData builds items in that
                // order, e.g. tapping row 3 sets ko.
                selectIndex = position;

                languageCode = languageArray[position];

                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });

        // okhandler
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, " languageCodeOrigin:" + languageCodeOrigin);
                Log.d(TAG, " languageCode:" + languageCode);
                // Comparison ignores case, so choosing the row already in effect just closes the
                // screen with no server call.
                if (languageCodeOrigin.equalsIgnoreCase(languageCode)) {
                    languageSetCancel();
                }
                else {
                    languageSet();
                }
            }
        });

        // cancelhandler
        btnCancel = (Button) findViewById(R.id.btn_menu);
        // The btn_menu view acts as cancel here and closes the screen without saving the pending
        // code.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                languageSetCancel();
            }
        });

        // A stored code missing from languageArray selects row 1 through getLanguageIndex's
        // default; setSelection scrolls that row into view.
        int index = getLanguageIndex(languageCodeOrigin);
        Log.d(TAG, " languageCodeOrigin:" + languageCodeOrigin);
        Log.d(TAG, " index:" + index);
        selectIndex = index;
        listView.setSelection(index);

        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    void initData() {
        items = new ArrayList<LanguageSettingListItem>();

        // listにデータを設定
        for (int i = 0; i < languageArray.length; i++) {
            LanguageSettingListItem item = new LanguageSettingListItem(
                    getDrawableResourceId(countryArray1[i]),
                    getDrawableResourceId(countryArray2[i]),
                    getDrawableResourceId(languageArrayNormal[i]),
                    getDrawableResourceId(languageArrayHighLight[i]));
            items.add(item);
        }
    }
    
    /**
     * getIdentifier returns 0 when no drawable has the given name; that 0 is stored in the item as
     * is and read by getView.
     */
    int getDrawableResourceId(String name) {
        int resId = resources.getIdentifier(name, "drawable", packageName);
        Log.d(TAG, "name:" + name + ", id:" + resId);
        return  resId;
    }

    int getLanguageIndex(String languageCode) {
        // Starts at 1 so an unknown or null code falls back to the en row; e.g. fr gives 1, and JA
        // gives 0 because the match ignores case.
        int ret = 1;

        for (int i = 0; i < languageArray.length; i++) {
            if (languageArray[i].equalsIgnoreCase(languageCode)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Drawable resource ids for one row; a countryIcon2 of 0 means the row shows no second flag.
     */
    class LanguageSettingListItem {
        // 国バンデラの左側
        public int countryIcon1;

        // 国バンデラの右側
        public int countryIcon2;

        // 言語アイコン(normal)
        public int languageIconNormal;

        // 言語アイコン(hightlight)
        public int languageIconHighlight;

        public LanguageSettingListItem(int countryIcon1, int countryIcon2,
                int languageIconNormal, int languageIconHighlight) {

            this.countryIcon1 = countryIcon1;
            this.countryIcon2 = countryIcon2;
            this.languageIconNormal = languageIconNormal;
            this.languageIconHighlight = languageIconHighlight;
        }
    }

    //Adapter holder
    class ViewHolder {
        ImageView countryIcon1;
        ImageView countryIcon2;
        ImageView languageIcon;
    }

    void languageSet() {
        Log.d(TAG, " languageCodeOrigin:" + languageCodeOrigin);
        Log.d(TAG, " languageCode:" + languageCode);

        // Returns without any call when one is already pending.
        if (isAPIRunning == false) {
            isAPIRunning = true;
            apiPersonalChangeLanguage();
        }
    }

    /**
     * Closes through back handling followed by finish, returning to the screen that opened the
     * settings; gobackParent below does the same after a successful save.
     */
    void languageSetCancel() {
        Log.d(TAG, " languageCodeOrigin:" + languageCodeOrigin);
        Log.d(TAG, " languageCode:" + languageCode);

        //dialog列はfinish後親画面に戻る
        onBackPressed();
        finish();
    }

    /**
     * Called only from the success branch, after the new code has been saved through Util.
     */
    void gobackParent() {
        Log.d(TAG, " languageCodeOrigin:" + languageCodeOrigin);
        Log.d(TAG, " languageCode:" + languageCode);

        //dialog列はfinish後親画面に戻る
        onBackPressed();
        finish();
    }

    /**
     * Every failure path opens NetworkConfirmActivity without finishing this screen, so back
     * returns to the language list.
     */
    void gotoErrorInfo(int type, String errorNo) {
        Log.d(TAG, "gotoErrorInfo start");

        Intent intent = new Intent(this, NetworkConfirmActivity.class);
        startActivity(intent);
        Log.d(TAG, "gotoErrorInfo end");
    }

    void apiPersonalChangeLanguage() {

        APIManager apiManager = new APIManager();

        // Sends the app number from Util and the pending code; receivedata's status code picks the
        // next step.
        apiManager.apiPersonalLanguageChange(
            util.getAppNumber(this), languageCode,
            getApplicationContext(),
            new APIManager.ActionResponseListener() {
            
                public  void receivedata(
                    int statuscode, String appNumber, String message, String responseData) {
                    
                    Log.d(TAG, "personalStart statusCode:" + statuscode);
                    Log.d(TAG, "personalStart appNumber:" + appNumber);

                    //ネットワークエラー
                    if (statuscode == APIManager.STATUS_HTTP_FAIL) {
                        isAPIRunning = false;
                        //情報取得失敗
                        gotoErrorInfo(9, "0"); //判定に使う
                    }                    
                    //成功
                    else if (statuscode == APIManager.STATUS_SUCCESS) {
                        // The code is saved only here, after the server accepts it, so any failure
                        // leaves the stored language unchanged.
                        isAPIRunning = false;
                        //language set
                        util.setLanguageCode(LanguageSettingActivity.this, languageCode);
                        //parent close
                        gobackParent();
                    }                    
                    else {
                        // An unknown app number and any other status both open the same error
                        // screen and differ only in the errorNo passed.
                        if (statuscode == APIManager.STATUS_APP_NUMBER_NOT_EXIST) {
                            isAPIRunning = false;
                            gotoErrorInfo(9, "50"); //判定に使う
                        }
                        else {                    
                            isAPIRunning = false;
                            gotoErrorInfo(9, "99"); //判定に使う
                        }
                    }
                }
            }
        );
    }    
}
