/*
 * Lets the user start the phone's camera app so that it writes the ID photo into a new file under
 * this app's files directory, shared through a FileProvider content URI. takePhoto creates the
 * file and keeps it in imageFile. When the camera app returns RESULT_OK for that request,
 * gotoPreview passes the file's path and name, and the ICCID from the starting intent, to
 * CerphotoPreviewActivity. The menu button opens the language screen instead.
 */
package jp.ne.taldadex.comst;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import java.io.File;

import jp.ne.taldadex.comst.common.Util;

/**
 * Has the ID photo taken by the phone's camera app into a file of this app, then hands that file
 * to CerphotoPreviewActivity.
 */
public class CerphotoActivity extends Activity {

    static final String TAG = "CerphotoActivity";

    /**
     * Stays empty when the starting intent carries no ICCID, and is passed on unchanged to the
     * preview.
     */
    String iccid = "";
    File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cerphoto);

        Bundle extras = getIntent().getExtras();
        iccid = extras.getString(Util.KEY_ICCID, "");

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                takePhoto();
            }
        });

        //add language setting handler
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                gotoLanguageSetting();
            }
        });
    }

    void takePhoto() {
        // The camera app writes into this file through the FileProvider's content URI.
        File dir = new File(getFilesDir(), "cerphoto");
        // mkdirs returns false when the folder already exists, and that result is ignored, so
        // later photos go into the same folder.
        dir.mkdirs();
        // imageFile must be set before the camera app starts, because onActivityResult later reads
        // it through gotoPreview.
        imageFile = new File(dir, Util.getCurrentImageFileName("cerphoto"));
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write into the content URI even though the file is private to this
        // app.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, Util.CERPHOTO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        // A cancelled capture, or a result for any other request, leaves the user on this screen
        // and starts no preview.
        if (requestCode == Util.CERPHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            gotoPreview();
        }
    }

    void gotoPreview() {
        Intent intent = new Intent(this, CerphotoPreviewActivity.class);
        Bundle extras = new Bundle();
        // The full path and the bare file name travel as separate extras next to the ICCID.
        extras.putString("tokenImagePath", imageFile.getAbsolutePath());
        extras.putString("tokenFileName", imageFile.getName());
        extras.putString("iccid", iccid);
        intent.putExtras(extras);
        startActivity(intent);
    }

    void gotoLanguageSetting() {
        Intent intent = new Intent(this, LanguageSettingActivity.class);
        startActivity(intent);
    }
}
