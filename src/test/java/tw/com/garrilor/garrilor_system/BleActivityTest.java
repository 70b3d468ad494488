package tw.com.garrilor.garrilor_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rentalserver.RentalServer;

/**
 * Robolectric tests that drive BleActivity against a local RentalServer holding sessions and car
 * reservations, with the shadowed Bluetooth adapter, location and permissions all switched on in
 * setUp. connectedCar plays the car's module end to end: it presses connect, feeds two scan
 * results, adds a UART service to the shadow GATT and reports the link as connected. After that,
 * written() reads the last command sent and reply() injects a TX notification. waitFor bridges the
 * activity's background requests and the main looper by idling the looper while it polls.
 * Definition_Global keeps its static values between tests, so setUp and tearDown reset the session
 * and the page.
 */
@RunWith(RobolectricTestRunner.class)
public class BleActivityTest {

    static final String SESSION = "session-1";

    private Application app;
    private RentalServer server;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick any free port; baseUrl() then tells the activity where to
        // find it.
        server = new RentalServer().start(0);
        server.addSession(SESSION);
        // strURL is static, so every BleActivity built in this test talks to this server.
        BleActivity.strURL = server.baseUrl();
        Definition_Global.setSession(SESSION);
        Definition_Global.setPage("");
        // Granting these permissions and switching on Bluetooth, the LE feature and a location
        // provider below lets connect reach the scan rather than stop at a permission, Bluetooth
        // or location prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
        // Definition_Global is plain static state that outlives each test, so the session is
        // cleared here.
        Definition_Global.setSession(null);
    }

    /** A reservation of employeeId, from startMinutes to endMinutes away from now. */
    static JSONObject car(String id, String employeeId, String carTypeName, int startMinutes, int endMinutes,
                          boolean started) throws Exception {
        // Times are written to the second in local time; with startMinutes -60 and endMinutes 120,
        // the reservation began an hour ago and ends two hours from now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("rentalCarId", id).put("employeeId", employeeId)
                .put("rentalCarNumber", "ABC-" + id).put("rentalCarUnicode", "U" + id)
                .put("rentalStartTime", format.format(new Date(now + startMinutes * 60000L)))
                .put("rentalEndTime", format.format(new Date(now + endMinutes * 60000L)))
                .put("rentalIsStart", started).put("bluetoothId", "CAR" + id).put("carTypeName", carTypeName);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds, and idles the main looper
        // on each pass so results posted from the server thread get run.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private ActivityController<BleActivity> screen(String employeeId) {
        // Team_ID is always sent; leaving out Employee_ID is how open(null) provokes the server's
        // error status.
        Intent intent = new Intent(app, BleActivity.class).putExtra("Team_ID", "T1");
        if (employeeId != null) {
            intent.putExtra("Employee_ID", employeeId);
        }
        return Robolectric.buildActivity(BleActivity.class, intent);
    }

    private BleActivity open(String employeeId) {
        return screen(employeeId).setup().get();
    }

    /** Opens the screen and waits for the car list's reply, which replaces c. */
    private BleActivity openListed(String employeeId) throws InterruptedException {
        ActivityController<BleActivity> controller = screen(employeeId);
        // Captured before setup() runs onCreate, so the identity check below succeeds only once a
        // different object has been assigned.
        BleActivity.CarInfo initial = controller.get().c;
        BleActivity act = controller.setup().get();
        waitFor(() -> act.c != initial);
        return act;
    }

    /** Opens the screen for the car's employee and waits for its Bluetooth lookup. */
    private BleActivity openLoaded(JSONObject car) throws Exception {
        server.addCar(car);
        BleActivity act = openListed(car.getString("employeeId"));
        // A second wait, since rentalCarType is still null when only the list reply has arrived.
        waitFor(() -> act.c.rentalCarType != null);
        return act;
    }

    private void bindableService() {
        zBle_Service service = Robolectric.buildService(zBle_Service.class).create().get();
        // Without this, Robolectric's bindService has no binder to hand back and the activity
        // never gets the service; onBind(null) works because zBle_Service ignores the intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, zBle_Service.class), service.onBind(null));
    }

    private static int color(View view) {
        // Assumes the view's background is a plain ColorDrawable, as the button colour checks
        // need; any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static boolean dialogShown(String message) {
        // Every dialog shown so far is scanned, not just the latest, because other dialogs may
        // appear after the one sought.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Connects as the car's module would answer: advertised, connected, its service discovered. */
    private BleActivity connectedCar() throws Exception {
        return connectedCar(zBle_Service.UART_SERVICE_UUID);
    }

    private BleActivity connectedCar(UUID serviceUuid) throws Exception {
        BleActivity act = openLoaded(car("1", "E1", "SEDAN", -60, 120, false));
        bindableService();
        act.btn_conn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, act.findViewById(R.id.progressBar).getVisibility());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // A name without CAR1 must be passed over: the assertion below checks that no GATT link
        // was opened to it.
        shadowOf(other).setName("OTHER-CAR9");
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("EUP-CAR1");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -40, new byte[0]);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        scan.onLeScan(device, -40, new byte[0]);
        // The matching device gets a GATT client, which the test keeps to inspect writes and
        // inject notifications.
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        // With a UUID other than the UART one, getUartCharacteristic finds no service and nothing
        // is ever written, as b6_aModuleWithoutTheUartServiceGetsNoCommand checks.
        BluetoothGattService uart = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(zBle_Service.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(zBle_Service.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Without this descriptor, enableTXNotification would skip its write and b3's check on the
        // descriptor value would fail.
        tx.addDescriptor(new BluetoothGattDescriptor(zBle_Service.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(uart);
        // Reporting the link as connected makes zBle_Service call discoverServices, which finds
        // the service added above and leads to ACTION_GATT_SERVICES_DISCOVERED.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> act.c.rentalIsStart);
        return act;
    }

    private String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    private void reply(String text) {
        tx.setValue(text.getBytes(StandardCharsets.UTF_8));
        // Calls the service's callback directly, as a notification would, then idles so the
        // broadcast reaches the activity.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button past the debounce, checks the command written, then answers as the car. */
    private void pressAndReply(BleActivity act, View button, String command, String answer, String shown) {
        // Clearing buttonTime lets the press pass CheckbuttonTime however recent the last press
        // was.
        act.buttonTime = null;
        button.performClick();
        // Half a second of looper time is let pass before the written command is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(command, written());
        reply(answer);
        assertEquals(shown, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void b1_showsTheReservedCar() throws Exception {
        BleActivity act = openLoaded(car("1", "E1", "SEDAN", -60, 120, false));
        Date start = act.c.rentalStartTime;
        assertEquals("租借車牌：ABC-1 (汽車)", act.tv_number.getText().toString());
        assertEquals("租借時間：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start) + "~"
                + new SimpleDateFormat("HH:mm").format(act.c.rentalEndTime), act.tv_usetime.getText().toString());
        // The end is 120 minutes ahead and a few seconds have passed, so about 7199 seconds
        // remain; from an hour up secToTime shows hours and minutes, which gives 01:59.
        assertEquals("距離歸還時間：01:59", act.tv_endtime.getText().toString());
        assertEquals(Color.parseColor("#0F0F0F"), act.tv_endtime.getCurrentTextColor());
        assertEquals(Color.parseColor("#00b140"), color(act.btn_conn));
        assertEquals(Color.parseColor("#626D6B"), color(act.btn_lock));
    }

    @Test
    public void b1_noCarOverdueServerErrorAndNoNetwork() throws Exception {
        BleActivity none = openListed("E2");
        assertEquals("租借車牌：[時間內無預約車輛]", none.tv_number.getText().toString());
        assertEquals("距離歸還時間：[時間內無預約車輛]", none.tv_endtime.getText().toString());
        assertEquals(Color.parseColor("#626D6B"), color(none.btn_conn));

        // An end one minute in the past makes the remaining time negative, and the screen shows
        // that as an overdue placeholder in red.
        server.addCar(car("3", "E3", "SEDAN", -180, -1, true));
        BleActivity overdue = openListed("E3");
        assertEquals("距離歸還時間：[已超過時間]", overdue.tv_endtime.getText().toString());
        assertEquals(Color.RED, overdue.tv_endtime.getCurrentTextColor());

        open(null); // no employee: the server answers with an error status
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("異常訊息：\n"));

        // A null active network makes the screen refuse the request before it contacts the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open("E1");
        waitForToast("網路異常無法連線");
    }

    @Test
    public void b2_carTypeDecidesTheWording() throws Exception {
        // The test expects this type name to get the 機車 wording, the 熄火 and 啟動 button labels and a
        // visible charging button.
        BleActivity scooter = openLoaded(car("5", "E5", "EVM 電動機車", -10, 60, false));
        assertEquals("租借車牌：ABC-5 (機車)", scooter.tv_number.getText().toString());
        assertEquals("  熄火", scooter.btn_lock.getText().toString());
        assertEquals("  啟動", scooter.btn_unlock.getText().toString());
        assertEquals(View.VISIBLE, scooter.btn_chargingCar.getVisibility());
        assertEquals("CAR5", scooter.c.rentalCarMAC);

        BleActivity sedan = openLoaded(car("6", "E6", "SEDAN", -10, 60, false));
        assertEquals("  車輛上鎖", sedan.btn_lock.getText().toString());
        assertEquals("  車輛解鎖", sedan.btn_unlock.getText().toString());
        assertEquals(View.GONE, sedan.btn_chargingCar.getVisibility());
    }

    @Test
    public void b3_connectStartsTheRentalAndAsksTheCarsState() throws Exception {
        BleActivity act = connectedCar();
        // Connecting also marked the reservation as started on the server.
        assertTrue(server.car("1").getBoolean("rentalIsStart"));
        assertTrue(dialogShown("租借成功"));
        assertEquals("連線狀態：連線中(ABC-1)", act.tv_blemsg.getText().toString());
        assertEquals(Color.parseColor("#00b140"), color(act.btn_lock));
        assertEquals(Color.parseColor("#00b140"), color(act.btn_unlock));
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);

        BluetoothGattDescriptor cccd = tx.getDescriptor(zBle_Service.CCCD);
        // The descriptor value shows that enableTXNotification ran after discovery.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once notifications are on, the first command is $P31 with a CR LF ending, written within
        // 300 ms of looper time.
        assertEquals("$P31\r\n", written());
    }

    @Test
    public void b4_lockAndUnlock() throws Exception {
        BleActivity idle = open("E9");
        idle.btn_lock.performClick();
        assertEquals(idle.getString(R.string.ma_DeviceNotConnected), ShadowToast.getTextOfLatestToast());

        BleActivity act = connectedCar();
        pressAndReply(act, act.btn_unlock, "$P33\r\n", "@S33\r\n", "解鎖成功");
        // The lock reply has no line ending and still counts, so a reply is matched without
        // needing CR LF.
        pressAndReply(act, act.btn_lock, "$P32\r\n", "@S32", "上鎖成功");

        Dialog last = ShadowDialog.getLatestDialog();
        reply("@S99");
        // An unknown @S code leaves the latest dialog unchanged, so no new message is shown.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void b6_aModuleWithoutTheUartServiceGetsNoCommand() throws Exception {
        connectedCar(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void b5_returnTheCar() throws Exception {
        BleActivity act = openLoaded(car("1", "E1", "SEDAN", -60, 120, true));
        act.btn_return.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.are_you_sure_you_want_to_return), shadowOf(confirm).getMessage().toString());
        // Only the positive button sends the return; the screen then finishes once the server
        // agrees.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(act::isFinishing);
        assertEquals("歸還成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.car("1").getBoolean("returned"));

        BleActivity notStarted = openLoaded(car("2", "E2", "SEDAN", -60, 120, false));
        notStarted.btn_return.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForToast("歸還失敗");
        assertFalse(notStarted.isFinishing());

        BleActivity none = openListed("E4");
        none.btn_return.performClick();
        assertEquals(none.getString(R.string.ma_DeviceNotConnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b6_linkLoss() throws Exception {
        BleActivity act = connectedCar();
        // Switching the adapter off marks the link down at once, before any GATT callback.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.blnDriverConn);
        assertEquals("連線狀態：未連線", act.tv_blemsg.getText().toString());

        // The GATT disconnect then unbinds the service exactly once and closes the client.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("連線中斷", ShadowToast.getTextOfLatestToast());
        assertEquals("連線狀態：未連線", act.tv_blemsg.getText().toString());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void b7_backAndChargingButtonCloseTheScreen() {
        BleActivity back = open("E1");
        back.btn_back.performClick();
        assertTrue(back.isFinishing());
        // Back leaves the page empty, so WebActivity has nothing to open; the charging button sets
        // chargingPileCharging instead.
        assertEquals("", Definition_Global.getPage());

        BleActivity charging = open("E1");
        charging.btn_chargingCar.performClick();
        assertTrue(charging.isFinishing());
        assertEquals("chargingPileCharging", Definition_Global.getPage());
    }

    @Test
    public void b8_chargingPushOnTheRentalScreen() {
        BleActivity act = open("E1");
        // Without a session, pressing OK on the charging dialog leaves the rental screen open;
        // with one, it closes the screen and sets the page.
        Definition_Global.setSession(null);
        WebActivityTest.push("充電通知", "車輛開始充電");
        Dialog withoutSession = ShadowDialog.getLatestDialog();
        assertEquals("你的車輛已經開始充電", ((TextView) withoutSession.findViewById(android.R.id.message)).getText().toString());
        WebActivityTest.pressChargingOk(withoutSession);
        assertFalse(act.isFinishing());

        Definition_Global.setSession(SESSION);
        WebActivityTest.push("充電通知", "車輛開始充電");
        WebActivityTest.pressChargingOk(ShadowDialog.getLatestDialog());
        assertTrue(act.isFinishing());
        assertEquals("chargingPileCharging", Definition_Global.getPage());
    }

    @Test
    public void w7_sessionFromThePageIsSentByTheBluetoothLookup() throws Exception {
        Definition_Global.setSession(null);
        server.addCar(car("1", "E1", "SEDAN", -60, 120, false));
        WebActivity web = WebActivityTest.launcher().setup().get();
        SendToJS bridge = WebActivityTest.bridge(web);
        // The session reaches Definition_Global only through the bridge here, since the value from
        // setUp was cleared above.
        bridge.setSession(SESSION);
        bridge.openBleActivity("{\"Employee_ID\":\"E1\",\"Team_ID\":\"T1\"}");
        BleActivity act = Robolectric.buildActivity(BleActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        waitFor(() -> "CAR1".equals(act.c.rentalCarMAC));
        assertEquals("租借車牌：ABC-1 (汽車)", act.tv_number.getText().toString());
    }

    @Test
    public void w10_backFromTheRentalScreenOpensThePageItSet() {
        ActivityController<WebActivity> web = WebActivityTest.launcher().setup();
        // WebActivity is paused first, so its resume, which comes after the rental screen sets the
        // page, is what opens that page.
        web.pause();
        BleActivity act = open("E1");
        act.btn_chargingCar.performClick();
        web.resume();
        WebView webView = web.get().webView;
        assertEquals("javascript:goData(\"chargingPileCharging\");", shadowOf(webView).getLastEvaluatedJavascript());
        // Answering the script callback clears the page, so a later resume does not open it again.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("", Definition_Global.getPage());
    }

    @Test
    public void connectAsksForLocationWhenItIsOff() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        BleActivity act = openLoaded(car("1", "E1", "SEDAN", -60, 120, false));
        bindableService();
        act.btn_conn.performClick();
        // With location off, connect shows a toast and opens the location settings once two
        // seconds of looper time have passed.
        assertEquals("必須開啟定位來使用藍芽功能", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test
    public void rules_buttonDebounceTimeLeftAndFormBody() throws Exception {
        BleActivity act = open("E1");
        assertTrue(act.CheckbuttonTime(1));
        // The first press opens a window, and a second press at once is refused.
        assertFalse(act.CheckbuttonTime(1));
        act.btn_lock.performClick(); // blocked by the same window: no "not connected" toast
        assertNull(ShadowToast.getTextOfLatestToast());
        act.buttonTime = new Date(System.currentTimeMillis() - 1500);
        // With argument 1, a press 1.5 s after the last one is still refused and one 2.5 s after
        // is allowed.
        assertFalse(act.CheckbuttonTime(1));
        act.buttonTime = new Date(System.currentTimeMillis() - 2500);
        assertTrue(act.CheckbuttonTime(1));

        assertEquals("00:00", BleActivity.secToTime(0));
        // Under an hour, secToTime gives minutes and seconds, so 3545 s is 59 min 5 s; from an
        // hour up it gives hours and minutes, so 3661 s is 01:01.
        assertEquals("59:05", BleActivity.secToTime(3545));
        assertEquals("01:01", BleActivity.secToTime(3661));
        // 360000 s is 100 hours, which is shown capped at 99:59:59.
        assertEquals("99:59:59", BleActivity.secToTime(360000));
        // A time already past gives an empty string; 90.5 s ahead gives 01:30, with the half
        // second dropped.
        assertEquals("", act.calLastedTime(new Date(System.currentTimeMillis() - 1000)));
        assertEquals("01:30", act.calLastedTime(new Date(System.currentTimeMillis() + 90500)));

        BleActivity.Query query = act.new Query(1, new JSONObject());
        // Form encoding turns the space into + and percent-encodes the braces, quotes and colon;
        // an empty map gives an empty string.
        assertEquals("Param=%7B%22a%22%3A%22b+c%22%7D",
                query.getParamsString(Collections.singletonMap("Param", "{\"a\":\"b c\"}")));
        assertEquals("", query.getParamsString(Collections.emptyMap()));
    }
}
