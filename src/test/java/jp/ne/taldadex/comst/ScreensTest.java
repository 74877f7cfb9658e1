/*
 * Checks that the app's screens start under Robolectric with their views in place, that a barcode
 * frame from the camera fills the ICCID field, and that the scan screen gives up its camera while
 * hidden and still works when no camera can be opened. A camera is registered before each test,
 * and the screens are given the extras from extras(). The camera tests read the activity's private
 * camera1 field by reflection. They then drive that Camera through its Robolectric shadow,
 * delivering preview and autofocus callbacks and checking whether the camera was released or is
 * previewing.
 */
package jp.ne.taldadex.comst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Registers camera id 0 as facing back for each test, so the shadow Camera has a camera for
     * the activity to open.
     */
    @Before
    public void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A camera that another app holds: opening it fails, as Camera.open does on a phone. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Only the no-argument open is replaced, and each call throws as a busy camera would.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Reads the Camera that the activity keeps in its private camera1 field, so the test can drive
     * that same object's shadow.
     */
    static Camera camera(SimcardZBarActivity activity) throws Exception {
        Field field = SimcardZBarActivity.class.getDeclaredField("camera1");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /**
     * Every screen gets the same extras, with an empty iccid and an image path that does not
     * exist.
     */
    static Intent extras() {
        return new Intent().putExtra("funtionCode", "normal").putExtra("strNextUrl", "https://enduser.app.example/next")
                .putExtra("iccid", "").putExtra("fromWebview", "1").putExtra("tokenImagePath", "/nonexistent.jpg");
    }

    @Test
    public void everyScreenStartsWithItsViews() {
        // Nine screens in all, and each one is checked for a btn_menu view.
        Class<?>[] screens = {WebviewActivity.class, LanguageSettingActivity.class, SimcardZBarActivity.class,
                SimcardZXingActivity.class, SimcardConfirmActivity.class, CerphotoActivity.class,
                CerphotoPreviewActivity.class, CerphotoConfirmActivity.class, NetworkConfirmActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen;
            // setup() takes each activity through create, start and resume, so any lifecycle step
            // that throws fails the test.
            Activity activity = Robolectric.buildActivity(type, extras()).setup().get();
            // The screen's simple class name is the assertion message, so a failure names the
            // screen that lacks the view.
            assertNotNull(screen.getSimpleName(), activity.findViewById(R.id.btn_menu));
        }

        LanguageSettingActivity language = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        ListView list = language.findViewById(R.id.listview);
        // The language list shows nine rows, and every row must name real icon resources, since a
        // resource id of 0 means none was set.
        assertEquals(9, list.getAdapter().getCount());
        for (LanguageSettingActivity.LanguageSettingListItem item : language.items) {
            assertNotEquals(0, item.countryIcon1);
            assertNotEquals(0, item.languageIconNormal);
            assertNotEquals(0, item.languageIconHighlight);
        }
        // Only the item at index 1 is also required to have a second country icon.
        assertNotEquals(0, language.items.get(1).countryIcon2);
    }

    @Test
    public void zbarFrameLandsInTheIccidField() throws Exception {
        SimcardZBarActivity activity = Robolectric.buildActivity(SimcardZBarActivity.class,
                extras()).setup().get();
        Camera camera = camera(activity);

        int width = 320, height = 120;
        // The frame built below has this size, so the camera's preview size is set to match it.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);

        // A Code 128 symbol about 280 by 80 pixels, which is smaller than the 320 by 120 frame.
        BitMatrix code = new Code128Writer().encode("8981100012345678901", BarcodeFormat.CODE_128, 280, 80);
        // The buffer has the NV21 size, where the Y plane is width times height and the chroma
        // adds half again. Only the Y plane is filled, and the stub ImageScanner reads only that
        // plane as grey.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This centres the code. With a width of 280 the offsets are (320-280)/2 = 20 and
                // (120-80)/2 = 20, so pixel (20,20) maps to code cell (0,0).
                int cx = x - (width - code.getWidth()) / 2, cy = y - (height - code.getHeight()) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Black modules become 0 and everything else becomes 255, including the margin
                // around the code.
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        // This hands the frame to the preview callback the activity registered. The stub
        // ImageScanner then decodes it with ZXing.
        shadowOf(camera).invokePreviewCallback(frame);

        assertEquals("8981100012345678901", ((EditText) activity.findViewById(R.id.txt_barcode)).getText().toString());
    }

    @Test
    public void zbarCameraIsFreedWhileHiddenAndRefocusesAfterTyping() throws Exception {
        ActivityController<SimcardZBarActivity> controller = Robolectric.buildActivity(SimcardZBarActivity.class,
                extras()).setup();
        // The Camera is read again after resume, because the field may hold a newly opened camera.
        Camera first = camera(controller.get());
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        Camera camera = camera(controller.get());
        assertTrue(shadowOf(camera).isPreviewing());

        EditText field = controller.get().findViewById(R.id.txt_barcode);
        // First an autofocus result is delivered. Then the field gains focus, and the main looper
        // clock is moved one second forward so that delayed work posted to it runs. When the field
        // loses focus, the camera must have been asked to focus.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        field.clearFocus();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void zbarScreenWithoutACameraStillTakesTheIccid() {
        SimcardZBarActivity activity = Robolectric.buildActivity(SimcardZBarActivity.class, extras()).setup().get();
        ((EditText) activity.findViewById(R.id.txt_barcode)).setText("123456789");
        // Even with no camera open, typing the ICCID and pressing OK must start
        // SimcardConfirmActivity.
        activity.findViewById(R.id.btn_OK).performClick();
        assertEquals(SimcardConfirmActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
