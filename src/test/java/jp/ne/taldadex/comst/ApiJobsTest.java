/*
 * Runs the app's screens and API classes under Robolectric against a live test server, whose
 * request log Await reads and whose received files appear under .stub/uploads. Each test sets
 * stored state through Util, then starts activities or calls APIManager and the task classes, and
 * triggers clicks or JavaScript-interface calls. It then waits through Await for the next started
 * screen, the WebView's last loaded URL, a stored value or a log entry. Reply turns APIManager's
 * callback into a value a test can wait for. iccid() and jpeg() make fresh input for registrations
 * and uploads.
 */
package jp.ne.taldadex.comst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.ne.taldadex.comst.common.APIManager;
import jp.ne.taldadex.comst.common.GetAsyncTask;
import jp.ne.taldadex.comst.common.ImagePostTask;
import jp.ne.taldadex.comst.common.PostAsyncTask;
import jp.ne.taldadex.comst.common.Util;

/**
 * FileImageDecoderShadow applies to every test here, so the photo preview can show the taken file
 * through ImageView.setImageURI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class ApiJobsTest {
    /**
     * The page passes this URL to the JavaScript interface. After a native screen finishes, the
     * tests expect the WebView to load it instead of the start page.
     */
    static final String NEXT = "https://enduser.app.example/next";

    final Context context = RuntimeEnvironment.getApplication();
    final Util util = new Util();

    /** What an APIManager call hands its caller: status code and the three strings. */
    static class Reply implements APIManager.ActionResponseListener {
        /**
         * Written by the callback, which may run on another thread, and polled by await. volatile
         * makes the write visible, and the list is complete before it is assigned, so a reader
         * never sees it half filled.
         */
        volatile List<Object> got;

        /**
         * The response body is dropped: get(0) is the status code, get(1) the app number and
         * get(2) the return URL.
         */
        public void receivedata(int status, String appNumber, String returnUrl, String response) {
            List<Object> values = new ArrayList<>();
            values.add(status);
            values.add(appNumber);
            values.add(returnUrl);
            got = values;
        }

        /**
         * Fails through Await's fifteen-second timeout if no reply comes. Once a reply has
         * arrived, await returns at once.
         */
        List<Object> await() throws Exception {
            Await.until(() -> got != null);
            return got;
        }
    }

    /**
     * Gives "8981" plus a 15-digit number from 10^14 to just under 2·10^14, 19 characters in all.
     * For a nanoTime of 123456789012345678, the remainder is 56789012345678 and the ICCID is
     * 8981156789012345678.
     */
    static String iccid() {
        return "8981" + (100000000000000L + System.nanoTime() % 100000000000000L);
    }

    /**
     * Registers a fresh ICCID under the app number already stored, so an app number must be in
     * place first. Status 0 means the server took it.
     */
    String registeredIccid() throws Exception {
        String iccid = iccid();
        Reply reply = new Reply();
        new APIManager().apiPersonalIccidRegister(util.getAppNumber(context), "en", iccid, context, reply);
        assertEquals(0, reply.await().get(0));
        return iccid;
    }

    /**
     * A 16 by 16 all-black JPEG made with the JVM's ImageIO, not Android's codecs. Tests compare
     * uploaded files with these exact bytes.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The assertion demands exactly one matching upload, so the prefix must single out the file of
     * the current test.
     */
    static File upload(String prefix) {
        File[] files = new File(".stub/uploads").listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void firstStartSavesTheAppNumberLoadsTheReturnUrlAndOpensTheLanguageScreen() throws Exception {
        // No launch status is stored, so this is the first start: the app must save an app number,
        // open the language screen and load the personal page for English.
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        Await.screen(LanguageSettingActivity.class);
        // The page URL is only loaded after the server replies, so the test waits for it instead
        // of reading it right away.
        Await.until(() -> shadowOf(Await.webView(activity)).getLastLoadedUrl() != null);

        String appNumber = util.getAppNumber(context);
        assertFalse(appNumber.isEmpty());
        assertEquals("https://enduser.app.example/personal/?app_number=" + appNumber + "&language_code=en",
                shadowOf(Await.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void refusedStartsOpenTheNetworkErrorScreen() throws Exception {
        // Launch status is set so these starts are not treated as the first one. App number "1" is
        // one the server refuses.
        util.setAppLaunchStatus(context);
        util.setAppNumber(context, "1");
        Robolectric.buildActivity(WebviewActivity.class).setup();
        Await.screen(NetworkConfirmActivity.class);

        util.setAppNumber(context, "");
        // With an empty app number the start succeeds, since startedApp only returns after a page
        // loads. The next start then uses a freshly made, unregistered ICCID, and it must end on
        // the error screen with the stored ICCID emptied.
        Await.startedApp(null);
        util.setICCID(context, iccid());
        Robolectric.buildActivity(WebviewActivity.class).setup();
        Await.screen(NetworkConfirmActivity.class);
        assertEquals("", util.getICCID(context));
    }

    @Test
    public void pushStartSendsThePushFlagThenResetsIt() throws Exception {
        Await.startedApp(null);
        String appNumber = util.getAppNumber(context);
        // The first start stored an app number. This second start carries the push extra and must
        // report push_flag=1 in its start request.
        ActivityController<WebviewActivity> web = Await.startedApp(new Intent().putExtra(Util.PUSH_ACTION_USER_CONTENT, "m-1"));

        assertTrue(Await.serverLog().contains("get_id=" + appNumber + "&language_code=en&push_flag=1"));
        // The flag is reset some time after the start request, so the test polls for it.
        Await.until(() -> util.getPushFlag(context).equals("0"));

        // coming back from a screen the page opened loads the page's next URL, not the start again
        ((WebviewActivity.WebViewJavaScriptInterface) shadowOf(Await.webView(web.get()))
                .getJavascriptInterface("JSInterface")).barcode("normal " + NEXT);
        web.pause().resume();
        assertEquals(NEXT, shadowOf(Await.webView(web.get())).getLastLoadedUrl());
    }

    @Test
    public void languageChangeIsStoredOnlyWhenTheServerTakesIt() throws Exception {
        Await.startedApp(null);
        String appNumber = util.getAppNumber(context);
        LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Position 0 selects Japanese. The choice is stored only after the server accepts the
        // change, which is why the test waits for the screen to finish.
        list.performItemClick(list, 0, 0);
        screen.findViewById(R.id.btnOK).performClick();
        Await.until(screen::isFinishing);
        assertEquals("ja", util.getLanguageCode(context));
        assertTrue(Await.serverLog().contains("personal_language_change/?get_id=" + appNumber + "&language_code=ja"));

        String log = Await.serverLog();
        LanguageSettingActivity unchanged = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        // Pressing OK without a new choice finishes at once and sends nothing, so the log must
        // equal the copy taken before.
        unchanged.findViewById(R.id.btnOK).performClick();
        assertTrue(unchanged.isFinishing());
        assertEquals(log, Await.serverLog());

        // With app number "1" the server refuses the change: the error screen opens and the stored
        // language stays Japanese.
        util.setAppNumber(context, "1");
        LanguageSettingActivity refused = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        ((ListView) refused.findViewById(R.id.listview)).performItemClick(list, 2, 2);
        refused.findViewById(R.id.btnOK).performClick();
        Await.screen(NetworkConfirmActivity.class);
        assertEquals("ja", util.getLanguageCode(context));
    }

    @Test
    public void simScanFromThePageRegistersTheIccidAndTheWebViewLoadsNextUrl() throws Exception {
        ActivityController<WebviewActivity> web = Await.startedApp(null);
        WebView webView = Await.webView(web.get());
        WebviewActivity.WebViewJavaScriptInterface js =
                (WebviewActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
        // The page passes a mode and the next URL. Pausing here, then resuming once the scan
        // screen has finished, is what makes the WebView load NEXT.
        js.barcode("normal " + NEXT);
        web.pause();
        Intent scan = Await.screen(SimcardZBarActivity.class);
        SimcardZBarActivity sim = Robolectric.buildActivity(SimcardZBarActivity.class, scan).setup().get();
        String iccid = iccid();
        ((EditText) sim.findViewById(R.id.txt_barcode)).setText(iccid);
        // OK with a 19-digit ICCID typed by hand registers it with the server, stores it and
        // closes the scan screen.
        sim.findViewById(R.id.btn_OK).performClick();
        Await.until(sim::isFinishing);
        assertEquals(iccid, util.getICCID(context));
        web.resume();
        assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());

        js.barcode("normal " + NEXT);
        web.pause();
        SimcardZBarActivity shortEntry = Robolectric.buildActivity(SimcardZBarActivity.class,
                Await.screen(SimcardZBarActivity.class)).setup().get();
        ((EditText) shortEntry.findViewById(R.id.txt_barcode)).setText("123456789");
        // Nine digits open the SIM error screen, and its cancel button starts the WebView activity
        // again with an error URL.
        shortEntry.findViewById(R.id.btn_OK).performClick();
        SimcardConfirmActivity error = Robolectric.buildActivity(SimcardConfirmActivity.class,
                Await.screen(SimcardConfirmActivity.class)).setup().get();
        error.findViewById(R.id.btn_cancel).performClick();
        web.newIntent(Await.screen(WebviewActivity.class)).resume();
        // A next URL without a query gets the marker as "/?error_type=NG".
        assertEquals(NEXT + "/?error_type=NG", shadowOf(webView).getLastLoadedUrl());
        // When a query is already present the marker is joined with "&", so NEXT?a=1 becomes
        // NEXT?a=1&error_type=NG.
        assertEquals(NEXT + "?a=1&error_type=NG", web.get().getJSErrorUrl(NEXT + "?a=1"));
    }

    @Test
    public void zxingScreenRegistersATypedIccidAndGoesOnToThePhotoWhenFast() throws Exception {
        Await.startedApp(null);
        // The extra key "funtionCode" is used as the app spells it. "fast" makes the screen go on
        // to the photo screen after registering, here with an empty next URL.
        Intent intent = new Intent().putExtra("funtionCode", "fast").putExtra("strNextUrl", "");
        SimcardZXingActivity sim = Robolectric.buildActivity(SimcardZXingActivity.class, intent).setup().get();
        String iccid = iccid();
        ((EditText) sim.findViewById(R.id.txt_barcode)).setText(iccid);
        sim.findViewById(R.id.btn_OK).performClick();
        assertEquals(iccid, Await.screen(CerphotoActivity.class).getStringExtra("iccid"));
        assertEquals(iccid, util.getICCID(context));
        assertTrue(Await.serverLog().contains("iccid=" + iccid));
    }

    @Test
    public void photoFromThePageIsUploadedAndTheWebViewLoadsNextUrl() throws Exception {
        ActivityController<WebviewActivity> web = Await.startedApp(null);
        String appNumber = util.getAppNumber(context);
        String iccid = registeredIccid();
        WebviewActivity.WebViewJavaScriptInterface js = (WebviewActivity.WebViewJavaScriptInterface)
                shadowOf(Await.webView(web.get())).getJavascriptInterface("JSInterface");
        // passport takes the mode, the next URL and a registered ICCID separated by spaces, and
        // opens the photo screen.
        js.passport("normal " + NEXT + " " + iccid);
        web.pause();

        CerphotoActivity photo = Robolectric.buildActivity(CerphotoActivity.class,
                Await.screen(CerphotoActivity.class)).setup().get();
        photo.findViewById(R.id.btn_camera).performClick();
        // No camera app runs: the test takes the capture intent, writes the JPEG through its
        // EXTRA_OUTPUT content URI as a camera app would, then reports RESULT_OK.
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] image = jpeg();
        try (OutputStream out = context.getContentResolver().openOutputStream(
                (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(image);
        }
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);

        CerphotoPreviewActivity preview = Robolectric.buildActivity(CerphotoPreviewActivity.class,
                Await.screen(CerphotoPreviewActivity.class)).setup().get();
        // btnDown uploads the file. On success the WebView activity is started again and loads
        // NEXT, and the server's copy must match the bytes written.
        preview.findViewById(R.id.btnDown).performClick();
        web.newIntent(Await.screen(WebviewActivity.class)).resume();
        assertEquals(NEXT, shadowOf(Await.webView(web.get())).getLastLoadedUrl());
        assertArrayEquals(image, Files.readAllBytes(upload("personal_image-register_" + appNumber + "_").toPath()));

        // The same photo with an ICCID that was never registered is refused, and the photo error
        // screen opens.
        Intent refused = new Intent(preview.getIntent()).putExtra("iccid", iccid());
        Robolectric.buildActivity(CerphotoPreviewActivity.class, refused).setup().get()
                .findViewById(R.id.btnDown).performClick();
        Await.screen(CerphotoConfirmActivity.class);

        // An intent with no image path ends on the network error screen.
        Robolectric.buildActivity(CerphotoPreviewActivity.class, new Intent().putExtra("iccid", iccid)).setup().get()
                .findViewById(R.id.btnDown).performClick();
        Await.screen(NetworkConfirmActivity.class);
    }

    /**
     * The es-rES locale makes the app send language code es.
     */
    @Test
    @Config(qualifiers = "es-rES")
    public void locationFixIsSentAsGpsCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Await.startedApp(null);
        String appNumber = util.getAppNumber(context);

        util.setAppLaunchStatus(context);
        Robolectric.buildActivity(WebviewActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(139.691706);
        fix.setLatitude(35.689487);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix is sent longitude first, rounded to four decimals: 139.691706 becomes 139.6917
        // and 35.689487 becomes 35.6895.
        Await.until(() -> Await.serverLog().contains("get_id=" + appNumber + "&language_code=es&push_flag=0&gps_code=139.6917,35.6895"));
    }

    @Test
    public void locationUpdatesStopAfter45SecondsWithoutAFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        util.setAppLaunchStatus(context);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Updates are requested at start, with the activity itself as the listener.
        assertTrue(locations.getLocationUpdateListeners().contains(activity));

        // idleFor moves the paused main looper's clock 45 seconds ahead and runs what falls due,
        // so the timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertFalse(locations.getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void webPageConfirmAndSslErrors() throws Exception {
        WebviewActivity activity = Await.startedApp(null).get();
        WebView webView = Await.webView(activity);
        boolean[] answered = new boolean[2];
        JsResult result = new JsResult(r -> answered[0] = true);
        // onJsConfirm returns true and shows the app's own dialog. Pressing its positive button
        // must confirm the JavaScript result.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, NEXT, "Sure?", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> answered[0]);
        assertTrue(result.getResult());

        // On an SSL error the app's client must call cancel on the handler, which the test records
        // in answered[1]. The error itself is passed as null.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                answered[1] = true;
            }
        }, null);
        assertTrue(answered[1]);

        // a link to another site opens in the browser, away from the page's JSInterface
        String other = "https://other.example/page";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, other));
        assertNotEquals(other, shadowOf(webView).getLastLoadedUrl());
        // Other screens may have been started earlier, so the loop skips intents until it reaches
        // the ACTION_VIEW one.
        Intent opened;
        do {
            opened = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(opened.getAction()));
        assertEquals(other, opened.getDataString());
        // A link to the app's own site stays in the WebView and is loaded there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, NEXT);
        assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void apiCallsRefuseACertificateForAnotherHost() throws Exception {
        // the stand-in's certificate names the API hosts, not localhost
        Message[] answer = new Message[1];
        // The Handler copies the message with Message.obtain because the looper recycles the
        // original once handleMessage returns.
        new PostAsyncTask(context, "https://localhost/personal_start/",
                new Handler(msg -> { answer[0] = Message.obtain(msg); return true; }), true).execute();
        Await.until(() -> answer[0] != null);
        // The failure is reported in the message's data as http_post_success false.
        assertFalse(answer[0].getData().getBoolean("http_post_success"));
    }

    @Test
    public void multipartBodyIsClosedOnceAfterEveryPart() throws Exception {
        ImagePostTask task = new ImagePostTask(Util.API_SALESAGENT_IMAGE_REGISTER_URL);
        task.addText("iccid", "8981100012345678901");
        task.addImage("front.jpg", new byte[] {1});
        task.addImage("back.jpg", new byte[] {2});
        // makePostData is private, so the test reaches it by reflection.
        Method make = ImagePostTask.class.getDeclaredMethod("makePostData");
        make.setAccessible(true);
        // ISO-8859-1 maps each byte to one char, so the image bytes pass through the string
        // unchanged and indexes count bytes.
        String body = new String((byte[]) make.invoke(task), StandardCharsets.ISO_8859_1);
        assertTrue(body.endsWith("\r\n--MyBoundaryString--\r\n"));
        // The closing boundary must appear only once, after the last part, not after each image.
        assertEquals(body.indexOf("--MyBoundaryString--"), body.lastIndexOf("--MyBoundaryString--"));
    }

    @Test
    public void salesAgentCallsAndGetReachTheServer() throws Exception {
        APIManager api = new APIManager();
        Reply wrong = new Reply();
        api.apiSalesagentWebview("", "agent01", "nope", "ja", "0", "", context, wrong);
        // A wrong password yields status 99.
        assertEquals(99, wrong.await().get(0));

        Reply login = new Reply();
        api.apiSalesagentWebview("", "agent01", "pass0101", "ja", "0", "", context, login);
        List<Object> got = login.await();
        assertEquals(0, got.get(0));
        // The password must not appear in the server's log of request lines.
        assertFalse(Await.serverLog().contains("pass0101"));
        String appNumber = (String) got.get(1);
        // The return URL is built from the new app number and the login ID.
        assertEquals("https://enduser.app.example/salesagent/?app_number=" + appNumber + "&login_id=agent01", got.get(2));

        Reply iccid = new Reply();
        api.apiSalesagentIccidRegister(appNumber, "agent01", "ja", "123", context, iccid);
        // A three-digit ICCID is refused with status 52.
        assertEquals(52, iccid.await().get(0));

        Reply image = new Reply();
        api.apiSalesagentImageRegister(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                Util.API_SALESAGENT_IMAGE_REGISTER_URL, context, image);
        assertEquals(0, image.await().get(0));

        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), jpeg());
        // The agent's app number is stored so that registeredIccid registers under it.
        util.setAppNumber(context, appNumber);
        String registered = registeredIccid();
        Reply photo = new Reply();
        api.apiPersonalImageRegister2(Util.CERPHOTO_REQUEST_CODE, null, file.getPath(),
                "https://api.photo-service.example/personal_image-register/?get_id=" + appNumber + "&iccid=" + registered,
                context, photo);
        assertEquals(0, photo.await().get(0));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(upload("personal_image-register_" + appNumber + "_").toPath()));
        Reply unreachable = new Reply();
        api.apiPersonalImageRegister2(0, null, file.getPath(), "https://unknown.host.example/", context, unreachable);
        // A host that cannot be reached also yields status 99.
        assertEquals(99, unreachable.await().get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Message[] answer = new Message[1];
        GetAsyncTask get = new GetAsyncTask(activity, "https://api.service.example/personal_start/",
                new Handler(msg -> { answer[0] = Message.obtain(msg); return true; }), true);
        // GET parameters are added as ready-made name=value strings.
        get.addGetParam("get_id=" + appNumber);
        get.execute();
        Await.until(() -> answer[0] != null);
        assertTrue(answer[0].getData().getBoolean("http_post_success"));
        // The JSON reply carries the app number that was sent as get_id.
        assertEquals(appNumber, new JSONObject(answer[0].getData().getString("http_response")).getString("app_number"));
    }
}
