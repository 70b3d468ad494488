/*
 * Drives WebActivity under Robolectric as the launcher starts it, then uses shadows to check what
 * it loads, starts, toasts and evaluates in its WebView. Helpers build the launch controller,
 * fetch the bridge the page calls, read the last evaluated script, deliver a push through
 * MyFirebaseMessagingService and press the charging dialog's button. The push and button helpers
 * idle the main looper so that posted work runs before any assertion. Definition_Global is static
 * and Robolectric keeps the latest toast and dialog, so every test resets the shared state in
 * setUp and reads only the latest entries.
 */
package tw.com.garrilor.garrilor_system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The order matters: w8 compares the requested array with assertArrayEquals, and its grant
     * results follow the same order (camera, connect, scan, notifications).
     */
    private static final String[] START_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * The activity asks for these separately, with request code 2, only after the first request
     * has been answered.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Session and page live in static Definition_Global fields, so a value left by an earlier
        // test would leak into the next one.
        Definition_Global.setSession(null);
        Definition_Global.setPage("");
        // With everything granted by default, the activity asks for nothing at create, so only w8,
        // which denies first, exercises the permission flow.
        shadowOf(app).grantPermissions(START_PERMISSIONS);
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
    }

    /** The app as the launcher starts it: the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<WebActivity> launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The assert fails fast if the MAIN/LAUNCHER entry points at another activity. The
        // returned controller is not yet created, so callers choose setup() for the full lifecycle
        // or create() alone, as w8 does to catch the request before start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WebActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, launch);
    }

    static SendToJS bridge(WebActivity act) {
        // The name must match the one WebActivity registers its SendToJS under; otherwise the
        // bridge comes back null and the first bridge call throws.
        return (SendToJS) shadowOf(act.webView).getJavascriptInterface("Android");
    }

    private static String evaluated(WebActivity act) {
        // Only the last script is kept, so tests read it right after the triggering action, and w3
        // treats null as nothing evaluated yet.
        return shadowOf(act.webView).getLastEvaluatedJavascript();
    }

    /** A push notice as Google's push service would hand it to the app's messaging service. */
    static void push(String title, String body) {
        Bundle data = new Bundle();
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so
        // RemoteMessage.getNotification() exposes the gcm.n title and body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        // create() runs the service's onCreate, so the service has its context before
        // onMessageReceived is called directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // Idling runs what the service posted to the main thread, so the charging dialog exists
        // before w9 looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The charging dialog's OK (its negative button, 確定). */
    static void pressChargingOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's follow-up work run, so the page call is evaluated before the
        // caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void w1_startLoadsThePortalLoginPage() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // WebView is configured and the first page is requested.
        WebActivity act = launcher().setup().get();
        String url = shadowOf(act.webView).getLastLoadedUrl();
        System.out.println("WebActivity started from the launcher entry, loaded " + url);
        // JavaScript must be on, since the bridge and every evaluated script in these tests depend
        // on it.
        assertEquals("https://www.charging-portal.example/views/login.html", url);
        assertTrue(act.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(act));
    }

    @Test
    public void w2_telLinksDialOtherLinksStayAndGeolocationIsGranted() {
        WebActivity act = launcher().setup().get();
        WebViewClient client = shadowOf(act.webView).getWebViewClient();
        // Returning true keeps the WebView from loading the link. The tel: URI is passed unchanged
        // to ACTION_DIAL, which opens the dialer and places no call.
        assertTrue(client.shouldOverrideUrlLoading(act.webView, "tel:0912345678"));
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0912345678", dial.getDataString());

        // Returning false lets the WebView load https links itself, including the logout URL, so
        // no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(act.webView, "https://www.charging-portal.example/views/login.html?Logout"));
        assertNull(shadowOf(act).getNextStartedActivity());

        // The one-element array lets the callback lambda record its result. It is true only when
        // the chrome client allows geolocation without retaining the grant.
        boolean[] granted = new boolean[1];
        shadowOf(act.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.charging-portal.example",
                (origin, allow, retain) -> granted[0] = allow && !retain);
        assertTrue(granted[0]);
    }

    @Test
    public void w3_pushTokenIsHandedToThePage() {
        // An earlier test in the same JVM may already have initialised Firebase, so the existing
        // instance is reused rather than initialised twice.
        FirebaseApp firebase = FirebaseApp.getApps(app).isEmpty() ? FirebaseApp.initializeApp(app) : FirebaseApp.getInstance();
        assertEquals("placeholder-project", firebase.getOptions().getProjectId());
        assertNotNull(FirebaseMessaging.getInstance());

        WebActivity act = launcher().setup().get();
        WebViewClient client = shadowOf(act.webView).getWebViewClient();
        String url = shadowOf(act.webView).getLastLoadedUrl();
        FirebaseMessaging messaging = mock(FirebaseMessaging.class);
        // mockStatic replaces FirebaseMessaging.getInstance only on this thread and only inside
        // the try block, so the activity's onPageFinished sees the mock messaging object.
        try (MockedStatic<FirebaseMessaging> statics = mockStatic(FirebaseMessaging.class)) {
            statics.when(FirebaseMessaging::getInstance).thenReturn(messaging);
            // An already failed token task, once its listener runs on the idled looper, evaluates
            // nothing and stores no token.
            when(messaging.getToken()).thenReturn(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
            client.onPageFinished(act.webView, url);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(evaluated(act));

            // A second page finish fetches the token again. This shows the token hand-off runs on
            // every finished page, not only the first, and that it also stores the token in
            // Definition_Global.
            when(messaging.getToken()).thenReturn(Tasks.forResult("token-1"));
            client.onPageFinished(act.webView, url);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:var fcm_token ='token-1';", evaluated(act));
        assertEquals("token-1", Definition_Global.getToken());
    }

    @Test
    public void w4_bridgeOpensTheRentalScreen() {
        WebActivity act = launcher().setup().get();
        // Employee_ID and Team_ID from the JSON are copied into BleActivity extras of the same
        // names.
        bridge(act).openBleActivity("{\"Employee_ID\":\"E1\",\"Team_ID\":\"T1\"}");
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(BleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("E1", next.getStringExtra("Employee_ID"));
        assertEquals("T1", next.getStringExtra("Team_ID"));

        // Truncated JSON fails to parse, so the activity shows the open_page_error toast and
        // starts nothing.
        bridge(act).openBleActivity("{\"Employee_ID\":");
        assertEquals(act.getString(R.string.open_page_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void w5_bridgeOpensNavigation() {
        WebActivity act = launcher().setup().get();
        // The coordinates become saddr=current lat,lng and daddr=target lat,lng. Giving the intent
        // the Google Maps package makes it go only to that app.
        bridge(act).openLocation("{\"current_latitude\":\"25.03\",\"current_longitude\":\"121.56\","
                + "\"target_latitude\":\"25.04\",\"target_longitude\":\"121.57\"}");
        Intent maps = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=25.03,121.56&daddr=25.04,121.57", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

        // An object missing three of the four keys gives the same error toast as the malformed
        // JSON in w4.
        bridge(act).openLocation("{\"current_latitude\":\"25.03\"}");
        assertEquals(act.getString(R.string.open_page_error), ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void w6_qrScan() throws Exception {
        WebActivity act = launcher().setup().get();
        // Opening the scanner shows the camera preview and its leave button, and tapping leave
        // hides both again.
        bridge(act).openCameraScan(true);
        assertEquals(View.VISIBLE, act.surfaceView.getVisibility());
        assertEquals(View.VISIBLE, act.tv_leaveCamera.getVisibility());
        act.tv_leaveCamera.performClick();
        assertEquals(View.GONE, act.surfaceView.getVisibility());
        assertEquals(View.GONE, act.tv_leaveCamera.getVisibility());

        bridge(act).openCameraScan(true);
        // The detector keeps its processor in a private field, so the test finds it by type
        // through reflection and feeds it a detection as the camera would. If no such field holds
        // a processor, this stays null and the call below throws.
        Detector.Processor<Barcode> processor = null;
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(act.barcodeDetector);
            }
        }
        Barcode code = new Barcode();
        code.displayValue = "CAR-0001";
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, code);
        // A single barcode whose displayValue is CAR-0001 is delivered. Idling runs the UI work
        // posted from the detection, which hides the preview and passes the value, in double
        // quotes, to checkScanData.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, act.surfaceView.getVisibility());
        assertEquals(View.GONE, act.tv_leaveCamera.getVisibility());
        assertEquals("javascript:checkScanData(\"CAR-0001\");", evaluated(act));

        // Passing false leaves the scanner closed; the preview stays hidden.
        bridge(act).openCameraScan(false);
        assertEquals(View.GONE, act.surfaceView.getVisibility());
    }

    @Test
    public void w8_permissions() {
        // With nothing granted, create() alone asks for the four start permissions under request
        // code 1.
        shadowOf(app).denyPermissions(START_PERMISSIONS);
        shadowOf(app).denyPermissions(LOCATION_PERMISSIONS);
        ActivityController<WebActivity> controller = launcher().create();
        WebActivity act = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(START_PERMISSIONS, request.requestedPermissions);

        // camera granted: Permission asks for location with code 2
        act.onRequestPermissionsResult(1, START_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The answer granted camera and scan but denied connect and notifications. That gives one
        // toast for each of the two denials, Bluetooth first and notifications last, and then a
        // location request under code 2.
        request = shadowOf(act).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(LOCATION_PERMISSIONS, request.requestedPermissions);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(act.getString(R.string.requestPermissionBlueTooth)));
        assertEquals(act.getString(R.string.requestPermissionNotification), ShadowToast.getTextOfLatestToast());

        // answered: resuming does not ask again
        controller.start().resume().pause().resume();
        // The same request object proves that resuming after the answers does not ask again.
        assertSame(request, shadowOf(act).getLastRequestedPermission());
        // Denying both location permissions adds a single toast, bringing the count to three.
        act.onRequestPermissionsResult(2, LOCATION_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(3, ShadowToast.shownToastCount());

        // all granted: nothing is asked
        shadowOf(app).grantPermissions(START_PERMISSIONS);
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        // A fresh activity with everything granted records no permission request at all.
        WebActivity granted = launcher().setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void w9_chargingPushShowsADialogAndOpensTheChargingPage() {
        WebActivity act = launcher().setup().get();
        // A session is set only after launch, so it is present when the push arrives.
        Definition_Global.setSession(BleActivityTest.SESSION);
        // The body 車輛開始充電 gives the started dialog. Pressing OK then calls goToChargePage with
        // chargingPileCharging and the body in double quotes.
        push("充電通知", "車輛開始充電");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("你的車輛已經開始充電", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        pressChargingOk(dialog);
        assertEquals("javascript:goToChargePage('chargingPileCharging',\"車輛開始充電\");", evaluated(act));

        // The body 車輛充電完成 gives the completed text. This dialog is left unanswered.
        push("充電通知", "車輛充電完成");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("你的車輛已經充電完成", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A local start broadcast arriving while that dialog is unanswered opens no new dialog,
        // since the latest dialog stays the same one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("chargeCarLocalBroadcast").putExtra("message", "車輛開始充電"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
