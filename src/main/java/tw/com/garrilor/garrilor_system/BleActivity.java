/*
 * Shows an employee's current rental-car booking, links the phone to that vehicle over Bluetooth
 * LE, and sends start, lock, unlock and return actions. onResume calls getData, which runs a Query
 * on a worker thread; its handler fills the shared CarInfo c and then starts a second Query that
 * adds the vehicle's Bluetooth id and type. The connect button goes through connBle: it binds
 * zBle_Service, registers the GATT receiver and scans until a device name contains that id, then
 * asks the service to connect. GATT broadcasts then flip blnDriverConn, start the rental and query
 * status, and lock/unlock write text commands. updateStatus repaints the buttons from c and
 * blnDriverConn whenever either changes.
 */
package tw.com.garrilor.garrilor_system;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the main thread except for Query.run. Each view update goes through runOnUiThread, a
 * Handler or a lifecycle callback, so the fields below are read and written only on the main
 * thread.
 */
public class BleActivity extends AppCompatActivity {

    TextView tv_number, tv_usetime, tv_endtime, tv_blemsg;
    Button btn_conn, btn_lock, btn_unlock, btn_return, btn_back, btn_chargingCar;
    /**
     * Time of the last accepted button press; one shared value throttles the connect, lock, unlock
     * and return buttons together.
     */
    Date buttonTime;
    /**
     * The current booking. It starts empty, so views show the no-booking text until the first
     * server reply replaces this object.
     */
    CarInfo c = new CarInfo();
    /**
     * True from the GATT connected broadcast until any disconnect path clears it; lock/unlock and
     * the connection label depend on it.
     */
    boolean blnDriverConn = false;
    /**
     * format parses the server's start and end times in the Query handler; formatDate and
     * formatTime only build the rental-period label.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            formatDate = new SimpleDateFormat("yyyy-MM-dd"),
            formatTime = new SimpleDateFormat("HH:mm");
    /**
     * Button and label colours chosen by updateStatus and updateMsg: strCanUse for usable buttons,
     * strNotUse for unusable ones, strOverUse for an overdue end time, strUse for normal text.
     */
    String strCanUse = "#00b140", strNotUse = "#626D6B", strOverUse = "#FF0000", strUse = "#0F0F0F";

    // Code to manage Service lifecycle.
    private zBle_Service ble_Service = null;

    /**
     * Bound in setConnService with auto-create, so the service starts if needed. The reference
     * stays set after unbinding; later calls reach the same object.
     */
    private ServiceConnection ble_ServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ble_Service = ((zBle_Service.LocalBinder) rawBinder).getService();
            Log.d("eup", "onServiceConnected: ");
            // initialize failing only shows a toast; the service reference is kept, so later
            // connect attempts still call into it.
            if (!ble_Service.initialize()) {
                Toast.makeText(BleActivity.this, "無法初始化藍牙管理器。", Toast.LENGTH_SHORT).show();
            }
        }

        // Called only when the service process goes away unexpectedly, not on unbind, so it is the
        // one place here that handles a service crash.
        public void onServiceDisconnected(ComponentName classname) {
            blnDriverConn = false;
            updateStatus();
        }
    };

    // Handles various events fired by the Service.
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        // Registered without a Handler, so onReceive runs on the main thread. Each action is
        // checked with its own if rather than else-if; every intent still matches at most one. The
        // outer catch swallows every exception, including a null pointer when ble_Service is not
        // yet set.
        public void onReceive(Context mContext, Intent intent) {
            String action = intent.getAction();
            try {
                // A GATT connection starts the rental on the server through setStatus(1). That
                // call returns at once when the rental has already started, so reconnecting during
                // a rental sends no second start request.
                if (action.equals("com.reyax.bleuart.ACTION_GATT_CONNECTED")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setStatus(1);//呼叫租借藍芽裝置狀態
                            blnDriverConn = true;
                            updateStatus();
                            setOkMsg("連線成功");
                        }
                    });
                }

                // The service reports a dropped link. setInterruptService then unregisters this
                // same receiver and unbinds, so no further GATT broadcasts arrive until the
                // connect button runs setConnService again.
                if (action.equals("com.reyax.bleuart.ACTION_GATT_DISCONNECTED")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ble_Service.disconnect();
                            setInterruptService();
                            blnDriverConn = false;
                            updateStatus();
                            Toast.makeText(BleActivity.this, "連線中斷", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Notifications are enabled first so the device's reply to the status query can
                // come back as ACTION_DATA_AVAILABLE. The query is posted 300 ms later on a new
                // main-thread Handler.
                if (action.equals("com.reyax.bleuart.ACTION_GATT_SERVICES_DISCOVERED")) {
                    ble_Service.enableTXNotification();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //呼叫會詢問狀態
                            sendCommand("$P31");
                        }
                    }, 300);
                }

                // The byte array is captured here and decoded inside the runnable. A null extra
                // makes new String throw, and the inner catch drops it.
                if (action.equals("com.reyax.bleuart.ACTION_DATA_AVAILABLE")) {
                    final byte[] txValue = intent.getByteArrayExtra("com.reyax.bleuart.EXTRA_DATA");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Line endings are stripped before comparing, because replies can
                                // arrive CR/LF-terminated, matching what sendCommand appends to
                                // outgoing commands. "@S33" is the reply shown as unlock success
                                // and "@S32" as lock success. Any other reply is ignored.
                                String text = new String(txValue, "UTF-8").replaceAll("\r|\n", "");
                                if (text.equals("@S33")) {
                                    setOkMsg("解鎖成功");
                                } else if (text.equals("@S32")) {
                                    setOkMsg("上鎖成功");
                                }
                            } catch (Exception e) {

                            }
                        }

                        // A local copy of the activity's setOkMsg; the two calls above resolve to
                        // this one. It shows the same titled dialog with an OK button that only
                        // closes it.
                        void setOkMsg(String Msg) {
                            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(BleActivity.this);
                            alertDialog.setTitle("提示視窗")
                                    .setMessage(Msg)
                                    .setIcon(R.drawable.eup_log)
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }

                    });
                }

                // This path only disconnects. The receiver stays registered and blnDriverConn
                // keeps its current value.
                if (action.equals("com.reyax.bleuart.DEVICE_DOES_NOT_SUPPORT_UART")) {
                    ble_Service.disconnect();
                }

                // Bluetooth being switched off on the phone clears the connection flag, but the
                // service is not closed here.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        blnDriverConn = false;
                        updateStatus();
                    }
                }

                // An adapter-level disconnect report clears the flag and repaints, without the
                // toast or service teardown of the GATT disconnect path.
                if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                        blnDriverConn = false;
                        updateStatus();
                    }
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * Set in connBle and used by scanLeDevice and the scan callback; it stays null until connBle
     * has run at least once.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan length in milliseconds: each scan started by scanLeDevice(true) is stopped
     * automatically 15 seconds later.
     */
    private static final long SCAN_PERIOD = 15000;
    private ProgressBar progressBar;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to tell the replies apart.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION_PERMISSION = 100;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 101;
    private static final int REQUEST_BlueToothConnect = 102;
    /**
     * Read from the launching intent in onCreate; getData sends Employee_ID to the server. Either
     * value may be null when the extra is absent.
     */
    String Employee_ID, Team_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble);
        // On Android 12 and later the scan and connect permissions are requested here, without
        // waiting for the answer; connBle later checks the connect permission again and returns
        // silently if it is still denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED
            ) {
                ActivityCompat.requestPermissions(this, ANDROID_12_BLE_PERMISSIONS, REQUEST_BlueToothConnect);
            }
        }
        // The order matters: setLayout must bind the views before updateMsg writes to them.
        // updateMsg runs while c is still empty, so the screen first shows the no-booking text
        // until the onResume request answers.
        try {
            Employee_ID = getIntent().getStringExtra("Employee_ID");
            Team_ID = getIntent().getStringExtra("Team_ID");
            openBle();
            setLayout();
            updateMsg();
        } catch (InterruptedException | JSONException e) {
            // Reached when the 500 ms sleep in openBle is interrupted or updateMsg reports a JSON
            // error; the screen then closes.
            finish();
        }
    }

    /**
     * Called again on every connect attempt. Each call binds once more and registers
     * UARTStatusChangeReceiver again; setInterruptService undoes one bind and one registration.
     */
    void setConnService() {
        Intent gattServiceIntent = new Intent(this, zBle_Service.class);

        // From Android 14 the bind flag lets the service start activities while bound to this
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//Android 14
            bindService(gattServiceIntent, ble_ServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS);
        } else {
            bindService(gattServiceIntent, ble_ServiceConnection, BIND_AUTO_CREATE);
        }
        // The receiver is registered as not exported, so only broadcasts from inside this app can
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Tears down the BLE link and also stops scanning and marks the car disconnected through
     * askScanPermission(false). Everything is in one try, so an exception from disconnect or
     * close skips the unregister and unbind. Unregistering a receiver that is not registered
     * throws, and that exception is swallowed, so calling this twice (disconnect event, then
     * onDestroy) is tolerated. ble_Service keeps its reference after unbinding.
     */
    void setInterruptService() {
        try {
            if (ble_Service != null) {
                ble_Service.disconnect();
                ble_Service.close();
                askScanPermission(false);
            }
            unregisterReceiver(UARTStatusChangeReceiver);
            unbindService(ble_ServiceConnection);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs teardown on destroy as well. When the disconnect path has already run, the repeated
        // unregister throws and is swallowed, as the note on setInterruptService explains.
        setInterruptService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the booking every time the screen comes back into view, so a rental started or
        // returned elsewhere shows up without restarting the activity.
        getData();
        // Paired with the unregister in onPause, so charging notices pop up only while this screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("chargeCarLocalBroadcast"));
    }


    /**
     * Receives the app-local charging notices. Each needs both a title and a message; the message
     * text decides what the dialog shows and what OK does.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strTitle = intent.getStringExtra("title");
            final String strBody = intent.getStringExtra("message");

            // A notice missing either extra is dropped without a dialog.
            if (strTitle == null || strBody == null) {
                return;
            }

            String strMsg = strBody;
            // Known keywords swap the raw body for a fixed sentence. If a body contains both
            // keywords the second check wins, because it runs last and overwrites strMsg.
            if (strBody.contains("開始充電")) {
                strMsg = "你的車輛已經開始充電";
            }
            if (strBody.contains("充電完成")) {
                strMsg = "你的車輛已經充電完成";
            }

            // Built on the activity, so the dialog opens over this screen.
            AlertDialog.Builder dlg = new AlertDialog.Builder(BleActivity.this);
            dlg.setTitle(strTitle);
            dlg.setMessage(strMsg);
            dlg.setNegativeButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only a charging-start notice with a non-empty session changes screens: it
                    // sets the target page in Definition_Global and closes this activity. Any
                    // other notice just closes the dialog.
                    if (strBody.contains("開始充電") && Definition_Global.getSession() != null) {
                        if (!Definition_Global.getSession().equals("")) {
                            Definition_Global.setPage("chargingPileCharging");
                            finish();
                        }
                    }
                }
            });
            // Not cancelable, so the notice must be acknowledged with its button rather than
            // dismissed with back or an outside tap.
            dlg.setCancelable(false);
            dlg.show();
        }
    };

    /**
     * Throttles repeated taps. The first call always passes and records the time. Later calls pass
     * only when strictly more than intSec whole seconds have elapsed, and each pass restarts the
     * clock.
     */
    boolean CheckbuttonTime(int intSec) {
        if (buttonTime == null) {
            buttonTime = new Date();
            return true;
        }
        long elapsedMillis = new Date().getTime() - buttonTime.getTime();
        // Elapsed milliseconds are truncated to whole seconds before comparing. With intSec 1, a
        // tap 1,900 ms after the last accepted one gives 1, which is not greater than 1, so it is
        // ignored; a tap at 2,000 ms gives 2 and passes.
        if ((int) (elapsedMillis / 1000) > intSec) {
            buttonTime = new Date();
            return true;
        }
        return false;
    }

    void setLayout() {
        tv_number = findViewById(R.id.tv_number);
        tv_usetime = findViewById(R.id.tv_usetime);
        tv_endtime = findViewById(R.id.tv_endtime);
        tv_blemsg = findViewById(R.id.tv_blemsg);
        btn_conn = findViewById(R.id.btn_conn);
        btn_lock = findViewById(R.id.btn_lock);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_chargingCar = findViewById(R.id.btn_chargingCar);
        btn_return = findViewById(R.id.btn_return);
        btn_back = findViewById(R.id.btn_back);
        progressBar = findViewById(R.id.progressBar);
        // Keeps the spinner drawn above sibling views while a scan is running.
        progressBar.bringToFront();


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Always goes to the charging page through the global page marker and closes; the button
        // is shown only for the vehicle type handled in the Query handler.
        btn_chargingCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Definition_Global.setPage("chargingPileCharging");
                finish();
            }
        });

        btn_conn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passing 1 means a second tap must come more than one second after the last
                    // accepted tap of any of the four throttled buttons.
                    if (!CheckbuttonTime(1)) {
                        return;
                    }
                    if (!blnDriverConn) {
                        // A non-null id means a booking was loaded, even before its Bluetooth id
                        // arrives; with an empty id the scan that follows matches no device.
                        if (c.rentalCarMAC != null) {
                            connBle();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // Lock works only while the link is up and the rental has started. When connected but not
        // started, the tap does nothing and shows no message.
        btn_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!CheckbuttonTime(1)) {
                        return;
                    }
                    if (blnDriverConn) {
                        if (c.rentalIsStart) {
                            // The command is written 500 ms after the tap on a new main-thread
                            // Handler; the device's reply arrives as ACTION_DATA_AVAILABLE.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    sendCommand("$P32");
                                }
                            }, 500);
                        }
                    } else {
                        Toast.makeText(BleActivity.this, getString(R.string.ma_DeviceNotConnected), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }
        });

        // Same gate and delay as lock, sending the unlock command instead.
        btn_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!CheckbuttonTime(1)) {
                        return;
                    }
                    if (blnDriverConn) {
                        if (c.rentalIsStart) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    sendCommand("$P33");
                                }
                            }, 500);
                        }
                    } else {
                        Toast.makeText(BleActivity.this, getString(R.string.ma_DeviceNotConnected), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Return needs only a loaded booking, not a live Bluetooth link, so a car can be returned
        // without connecting.
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!CheckbuttonTime(1)) {
                        return;
                    }
                    if (c.rentalCarMAC != null) {
                        dialog();
                    } else {
                        Toast.makeText(BleActivity.this, getString(R.string.ma_DeviceNotConnected), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Confirmation for returning the car. OK sends the return request through setStatus(0); the
     * screen closes only if the server answers SUCCESS.
     */
    private void dialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BleActivity.this);
        builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_return));
        builder.setTitle(getResources().getString(R.string.return_car));
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setStatus(0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Fills the plate, period and countdown labels from c, then repaints the buttons. It can run
     * before the views' data is loaded, in which case the no-booking text is shown.
     */
    void updateMsg() throws JSONException {
        // Resets the countdown colour first, so an earlier overdue red does not stay after the
        // booking changes.
        tv_endtime.setTextColor(Color.parseColor(strUse));
        if (c.rentalCarMAC == null) {
            tv_number.setText("租借車牌：[時間內無預約車輛]");
            tv_usetime.setText("租借時間：[時間內無預約車輛]");
            tv_endtime.setText("距離歸還時間：[時間內無預約車輛]");
        } else {
            tv_number.setText("租借車牌：" + c.rentalCarNumber);
            // Builds date, start time and end time into one label, for example 2024-05-01
            // 09:00~18:00; the end date is not shown.
            String strTime = formatDate.format(c.rentalStartTime) + " " + formatTime.format(c.rentalStartTime) + "~" + formatTime.format(c.rentalEndTime);
            tv_usetime.setText("租借時間：" + strTime);
            String strRenTime = calLastedTime(c.rentalEndTime);
            // An empty string from calLastedTime means no whole second is left, so the end time is
            // shown as overdue in strOverUse.
            if (strRenTime.equals("")) {
                tv_endtime.setText("距離歸還時間：[已超過時間]");
                tv_endtime.setTextColor(Color.parseColor(strOverUse));
            } else {
                tv_endtime.setText("距離歸還時間：" + strRenTime);
            }
        }
        updateStatus();
    }

    /**
     * Returns the time left until endTime, or an empty string when none is left.
     */
    String calLastedTime(Date endTime) {
        long msec = endTime.getTime() - new Date().getTime();
        // Truncation toward zero means 900 ms left gives 0 seconds, which already counts as
        // overdue.
        int lastedSec = (int) (msec / 1000);
        if (lastedSec > 0) {
            return secToTime(lastedSec);
        }
        return "";
    }

    /**
     * Turns seconds into a short label. Under an hour it gives minutes and seconds; from one hour
     * on it gives hours and minutes without seconds.
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;

        // Zero or negative input gives the fixed zero label without any arithmetic.
        if (time <= 0) {
            return "00:00";
        } else {
            minute = time / 60;
            // Example: 125 seconds gives minute 2 and second 5, so 02:05.
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                // Example: 3,725 seconds gives 62 minutes, then hour 1 and minute 2, so 01:02.
                hour = minute / 60;
                // More than 99 hours returns a fixed cap label instead of a longer number.
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0 to 9 with one leading zero, so 7 becomes 07. Values of 10 and over, and negatives,
     * are printed unchanged.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Derives every button colour from the booking and the link. No booking greys all four
     * buttons. With a booking, connect and return are usable, and lock/unlock are usable only when
     * the rental has started and the link is up.
     */
    void updateStatus() {
        if (c.rentalCarMAC == null) {
            btn_conn.setBackgroundColor(Color.parseColor(strNotUse));
            btn_lock.setBackgroundColor(Color.parseColor(strNotUse));
            btn_unlock.setBackgroundColor(Color.parseColor(strNotUse));
            btn_return.setBackgroundColor(Color.parseColor(strNotUse));
        } else {
            // An unstarted rental greys lock/unlock even while connected, matching the click
            // handlers that ignore those buttons until rentalIsStart is true.
            if (c.rentalIsStart) {
                btn_conn.setBackgroundColor(Color.parseColor(strCanUse));
                btn_return.setBackgroundColor(Color.parseColor(strCanUse));
                if (blnDriverConn) {
                    btn_lock.setBackgroundColor(Color.parseColor(strCanUse));
                    btn_unlock.setBackgroundColor(Color.parseColor(strCanUse));
                } else {
                    btn_lock.setBackgroundColor(Color.parseColor(strNotUse));
                    btn_unlock.setBackgroundColor(Color.parseColor(strNotUse));
                }
            } else {
                btn_conn.setBackgroundColor(Color.parseColor(strCanUse));
                btn_lock.setBackgroundColor(Color.parseColor(strNotUse));
                btn_unlock.setBackgroundColor(Color.parseColor(strNotUse));
                btn_return.setBackgroundColor(Color.parseColor(strCanUse));
            }
        }

        // Runs after the booking rules and overrides them: while connected, the connect button is
        // greyed and the label shows the plate.
        if (blnDriverConn) {
            btn_conn.setBackgroundColor(Color.parseColor(strNotUse));
            tv_blemsg.setText("連線狀態：連線中(" + c.rentalCarNumber + ")");
        } else {
            tv_blemsg.setText("連線狀態：未連線");
        }


    }

    /**
     * Plain notice dialog on the activity; its OK button only closes it.
     */
    void setOkMsg(String Msg) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle("提示視窗")
                .setMessage(Msg)
                .setIcon(R.drawable.eup_log)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the onResume registration, so notices that arrive while the screen is hidden are
        // not shown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Full connect sequence: power Bluetooth on, prompt for location, bind the service and
     * register the receiver, then check BLE support and permission, and finally scan. The bind
     * happens before the support checks, so an unsupported device has already bound when finish is
     * called.
     */
    void connBle() throws InterruptedException {
        openBle();
        // Location must be on for BLE scanning here. The settings prompt opens 2 seconds after the
        // toast, while the rest of this method carries on at once.
        if (!GpsUtil.isOpen(this)) {
            Toast.makeText(this, "必須開啟定位來使用藍芽功能", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    GpsUtil.openGPS(BleActivity.this);
                }
            }, 2000);
        }

        setConnService();

        // Use this check to determine whether BLE is supported on the device.  Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // When the connect permission is missing on Android 12 and later, the method returns
        // without any message and no scan starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Switches the adapter on again before scanning, in addition to the earlier openBle call.
        mBluetoothAdapter.enable();
        // Starts scanning only if location permission is already granted; otherwise the permission
        // reply restarts the scan.
        askScanPermission(true);
    }

    /**
     * Powers on Bluetooth when it is off, then blocks the calling thread for 500 ms so the adapter
     * has time to start. Both callers run it on the main thread.
     */
    void openBle() throws InterruptedException {
        if (BluetoothTools.isBluetoothSupported()) { //檢查是否支援藍牙功能
            //如果藍牙沒開則開啟藍牙裝置
            if (!BluetoothTools.isBluetoothEnabled()) {
                //開啟Android藍牙裝置
                BluetoothTools.turnOnBluetooth();
                Thread.sleep(500);
            }
        } else { //顯示這設備不支援藍牙裝置
            Toast.makeText(this, "不支援藍芽。", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Lists every action handled by UARTStatusChangeReceiver. An action added there must also be
     * added here, or it never arrives.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.reyax.bleuart.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.reyax.bleuart.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.reyax.bleuart.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.reyax.bleuart.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.reyax.bleuart.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Base address for both request styles: Servlet_POST appends the service path and Servlet_GET
     * appends the path built in Query.run.
     */
    static String strURL = "https://rentalcar.example:8444/Eup_RentalCar_SOAP";

    /**
     * true starts a scan once location permission is held. false stops scanning and also marks the
     * car disconnected and repaints, which is why setInterruptService and a scan match both call
     * it.
     */
    private void askScanPermission(boolean blnAsk) {
        if (blnAsk) {
            // Returns false while the permission dialog is open, so no scan starts here in that
            // case.
            if (requestPermissionIfNeeded("ACCESS_COARSE_LOCATION")) {
                scanLeDevice(true);
            }
        } else {
            // Cleared even when called from a scan match just before connecting; the GATT
            // connected broadcast sets it again.
            blnDriverConn = false;
            updateStatus();
            scanLeDevice(false);
        }
    }

    /**
     * The two runtime permissions Android 12 and later require for scanning and connecting;
     * requested together in onCreate.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Maps a short permission name to its platform permission and request code. It returns true
     * when already granted and false after starting a request; below Android 6 it returns true,
     * since no runtime check exists.
     */
    private boolean requestPermissionIfNeeded(String strPermissionUse) {
        boolean isgranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String strRequest = "";
            int requestcode = 0;
            if (strPermissionUse.equals("ACCESS_COARSE_LOCATION")) {
                strRequest = android.Manifest.permission.ACCESS_COARSE_LOCATION;
                requestcode = REQUEST_ACCESS_COARSE_LOCATION_PERMISSION;
            } else if (strPermissionUse.equals("RECORD_AUDIO")) {
                strRequest = Manifest.permission.RECORD_AUDIO;
                requestcode = REQUEST_RECORD_AUDIO_PERMISSION;
            }
            try {
                // An exception from the check or the request counts as not granted, so the caller
                // skips the scan.
                isgranted = (checkSelfPermission(strRequest) == PackageManager.PERMISSION_GRANTED);
                if (!isgranted) {
                    requestPermissions(new String[]{strRequest}, requestcode);
                }
            } catch (Exception e) {
                isgranted = false;
            }
            return isgranted;
        }
        return true;
    }

    /**
     * Starts or stops the legacy LE scan and shows the spinner while it runs.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            //掃瞄
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 15 seconds after the start. This stop is not cancelled when the scan
                    // ends early, so it may also fire after a later scan has begun.
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, SCAN_PERIOD);
            // The stop is scheduled before starting, so every started scan is bounded by
            // SCAN_PERIOD.
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // Stopping uses the same callback object passed to startLeScan, which the adapter
            // needs to find the scan.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Written when a scan starts or stops; no code here reads it.
     */
    private boolean mScanning = false;
    /**
     * Created with the activity, so it posts the scan timeout to the main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Receives each advertisement found during a scan and moves the match handling onto the main
     * thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An empty id means the Bluetooth lookup has not answered yet, so
                                // no device can match.
                                if (c.rentalCarMAC != null && !c.rentalCarMAC.equals("")) {
                                    // Matching checks whether the advertised name contains the
                                    // stored id, not an exact match. A device with no name throws
                                    // here and the catch skips it.
                                    if (device.getName().contains(c.rentalCarMAC)) {
                                        // Scanning stops before connecting, so further
                                        // advertisements from the same car do not start a second
                                        // connect.
                                        askScanPermission(false);
                                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                        ble_Service.connect(device.getAddress());
                                        Log.d("eup", device.getName());
                                    }
                                }

                            } catch (Exception e) {

                            }
                        }
                    });
                }
            };


    /**
     * Sends one text command terminated by carriage return and line feed. It returns false only
     * when UTF-8 encoding fails; the result of the write itself is not reported.
     */
    public boolean sendCommand(String strSendmsg) {
        boolean bSend = true;
        strSendmsg += "\r\n";
        try {
            final byte[] txValue = strSendmsg.getBytes("UTF-8");
            ble_Service.writeRXCharacteristic(txValue);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bSend = false;
        }
        return bSend;
    }

    /**
     * Only the first entry of grantResults is checked for each request code.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION_PERMISSION:
                // A location grant starts the scan that askScanPermission could not start
                // while the request was pending.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission been Granted
                    scanLeDevice(true);
                } else {
                    //Permission been Rejected
                    Toast.makeText(this, R.string.requestPermission, Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_RECORD_AUDIO_PERMISSION:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //Permission been Rejected
                    Toast.makeText(this, R.string.requestPermission, Toast.LENGTH_SHORT).show();
                }
                break;
            // The Android 12 request asks for two permissions, but only the first, the scan
            // permission, decides whether the warning toast is shown.
            case REQUEST_BlueToothConnect:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionBlueTooth), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * One server call per instance, run on a new thread. intCase picks the request and handling: 1
     * loads the booking, 2 starts the rental, 3 returns the car, and 4 is the GET lookup of the
     * vehicle's Bluetooth id.
     */
    class Query implements Runnable {

        /**
         * Also copied into msg.what, so the handler's switch uses the same number.
         */
        int intCase;
        JSONObject Param_jsonObject;

        public Query(int intCase, JSONObject Param_jsonObject) {
            this.intCase = intCase;
            this.Param_jsonObject = Param_jsonObject;
        }

        @Override
        public void run() {
            // A new Message and Bundle are filled on the worker thread and handed to clkHandler,
            // which is the only path back to the views.
            Message msg = new Message();
            Bundle data = new Bundle();
            try {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // No active network makes msg.what -1 and leaves the bundle empty, so the handler
                // shows a network toast and returns early.
                if (networkInfo == null || networkInfo.isAvailable() == false) {
                    msg.what = -1;
                } else {
                    msg.what = intCase;
                    String strResponse = "";
                    // Only case 4 uses GET. Its path is built only for the GetBlueTooth method
                    // name; every other case posts the whole JSON object.
                    if (intCase == 4) {
                        String strParam = Param_jsonObject.has("MethodName") ? (String) Param_jsonObject.get("MethodName") : "";
                        String strMethod = "";
                        if (strParam.equals("GetBlueTooth")) {
                            String carUnicode = Param_jsonObject.has("carUnicode") ? (String) Param_jsonObject.get("carUnicode") : "";
                            strMethod = "/app/rental/bluetooth/" + carUnicode;
                        }
                        strResponse = Servlet_GET(Param_jsonObject, strMethod);
                    } else {
                        strResponse = Servlet_POST(Param_jsonObject);
                    }
                    data.putString("data", strResponse);
                }
            } catch (Exception e) {

            }
            // Sent even when the request threw: the bundle then has no data key, and the handler's
            // lookup fails inside its catch and shows the error toast.
            msg.setData(data);
            clkHandler.sendMessage(msg);
        }

        /**
         * Posts the JSON as a single form field named Param and returns the body lines joined
         * without separators. Any status other than 200 returns an empty string, which the handler
         * then fails to parse.
         */
        String Servlet_POST(JSONObject Param_jsonObject) throws Exception {
            StringBuffer rtnsb = new StringBuffer();
            String strResponse = "";
            URL url = new URL(strURL + "/Eup_RentalCar_SOAP");
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            Map<String, String> params = new HashMap<>();
            // Example: a JSON object {"a":1} is sent as Param=%7B%22a%22%3A1%7D after
            // getParamsString encodes it.
            params.put("Param", Param_jsonObject.toString());
            DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
            String content = getParamsString(params);
            out.write(content.getBytes());
            out.flush();
            out.close(); // flush and close
            int code = urlConn.getResponseCode();
            if (code == 200) {
                InputStream instr = urlConn.getInputStream();
                InputStreamReader isr = new InputStreamReader(instr);
                BufferedReader br = new BufferedReader(isr);
                String line;
                try {
                    // Line breaks are dropped while reading, so a body spread over several lines
                    // reaches the JSON parser as one line.
                    while ((line = br.readLine()) != null) {
                        rtnsb.append(line);
                    }
                } finally {
                    br.close();
                    isr.close();
                    instr.close();
                    urlConn.disconnect();
                }
                strResponse = rtnsb.toString();
            }
            return strResponse;
        }

        /**
         * Sends a GET with the global session value as the authorization header and returns the
         * body only for status 200, otherwise an empty string.
         */
        String Servlet_GET(JSONObject Param_jsonObject, String Method) throws Exception {
            String strResponse = "";
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(strURL + Method)
                    .get()
                    .addHeader("authorization", Definition_Global.getSession())
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                strResponse = response.body().string();
            }
            // Closing the response frees the connection for reuse; the body has already been read
            // into a string.
            response.close();
            return strResponse;
        }

        /**
         * URL-encodes each key and value with UTF-8, joins pairs with ampersands, and drops the
         * trailing one; an empty map gives an empty string.
         */
        public String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                        .append("&");
            }
            String str = sb.toString();
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 1);
            }
            return str;
        }

        /**
         * Created with the no-argument constructor, so it binds to the looper of the thread that
         * builds this Query. Every Query here is built on the main thread, so handleMessage may
         * touch views.
         */
        Handler clkHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // No network: the message carries no data
                    if (msg.what == -1) {
                        Toast.makeText(BleActivity.this, "網路異常無法連線", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Turns the reply into JSON. A missing or empty reply throws here and ends in
                    // the error toast.
                    String strData = msg.getData().get("data").toString();
                    JSONObject data = new JSONObject(strData);
                    int status = 1;
                    // Case 4 replies carry no status field, so status is assumed to be 1 and
                    // success is judged by responseMsg instead.
                    if (msg.what != 4) {
                        status = data.getInt("status");
                    }
                    if (status == 1) {
                        switch (msg.what) {
                            case 1:
                                // Replaces the whole booking object, so fields from an earlier
                                // reply, including the previous Bluetooth id and type, are
                                // cleared.
                                c = new CarInfo();
                                JSONArray arr = data.getJSONArray("result");
                                if (arr.length() > 0) {
                                    JSONObject model = arr.getJSONObject(0);
                                    c.rentalCarUnicode = model.getString("rentalCarUnicode");
                                    c.rentalCarNumber = model.getString("rentalCarNumber");
                                    c.rentalStartTime = format.parse(model.getString("rentalStartTime"));
                                    c.rentalEndTime = format.parse(model.getString("rentalEndTime"));
                                    // Set to an empty string rather than left null: a booking now
                                    // exists, but its Bluetooth id is still pending from case 4.
                                    c.rentalCarMAC = "";
                                    c.rentalIsStart = model.getBoolean("rentalIsStart");
                                    c.rentalCarId = model.getString("rentalCarId");
                                }
                                // The Bluetooth lookup is chained only when the reply had a
                                // vehicle code; with an empty result array nothing follows and the
                                // no-booking text is shown.
                                if (c.rentalCarUnicode != null && !c.rentalCarUnicode.equals("")) {
                                    JSONObject Param_jsonObject = new JSONObject();
                                    Param_jsonObject.put("MethodName", "GetBlueTooth");
                                    Param_jsonObject.put("carUnicode", c.rentalCarUnicode);
                                    new Thread(new Query(4, Param_jsonObject)).start();
                                }

                                // Runs right away, before the case 4 reply arrives, so the plate
                                // is first shown without the vehicle-type suffix that case 4 adds.
                                updateMsg();
                                break;

                            case 2:
                                String success = data.getString("result");
                                if (success.equals("SUCCESS")) {
                                    setOkMsg("租借成功");
                                    // The server has confirmed the start, so lock and unlock
                                    // become usable on the next repaint.
                                    c.rentalIsStart = true;
                                    updateStatus();
                                } else {
                                    Toast.makeText(BleActivity.this, "租借失敗", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // A successful return closes the screen; on failure the booking stays
                            // unchanged.
                            case 3:
                                String success1 = data.getString("result");
                                if (success1.equals("SUCCESS")) {
                                    Toast.makeText(BleActivity.this, "歸還成功", Toast.LENGTH_SHORT).show();
                                    c.rentalIsStart = false;
                                    finish();
                                } else {
                                    Toast.makeText(BleActivity.this, "歸還失敗", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Stores the Bluetooth id used by the scan match and switches the
                            // labels and charging button by vehicle type.
                            case 4:
                                String responseMsg = data.getString("responseMsg");
                                if (responseMsg.equals("SUCCESS")) {
                                    JSONObject model = data.getJSONObject("result");
                                    String blueTooth = model.getString("bluetoothId");
                                    String carTypeName = model.getString("carTypeName");
                                    c.rentalCarType = carTypeName;
                                    c.rentalCarMAC = blueTooth;
                                    // A type name containing EVM shows the charging button and
                                    // uses engine off/start wording for the lock buttons; every
                                    // other type hides charging and uses lock/unlock wording.
                                    if (c.rentalCarType.contains("EVM")) {
                                        btn_chargingCar.setVisibility(View.VISIBLE);
                                        btn_chargingCar.setBackgroundColor(Color.parseColor(strCanUse));
                                        tv_number.setText("租借車牌：" + c.rentalCarNumber + " (機車)");
                                        btn_lock.setText("  熄火");
                                        btn_unlock.setText("  啟動");
                                    } else {
                                        btn_chargingCar.setVisibility(View.GONE);
                                        btn_chargingCar.setBackgroundColor(Color.parseColor(strNotUse));
                                        tv_number.setText("租借車牌：" + c.rentalCarNumber + " (汽車)");
                                        btn_lock.setText("  車輛上鎖");
                                        btn_unlock.setText("  車輛解鎖");
                                    }
                                }
                                break;
                        }
                    } else {
                        // A status other than 1 is expected to carry an error field. If it does
                        // not, getString throws and the catch shows the generic error instead.
                        String error = data.getString("error");
                        Toast.makeText(BleActivity.this, "異常訊息：\n" + error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // One catch covers parsing, missing fields, date parsing and view errors, and
                    // shows the exception text in the toast.
                    Toast.makeText(BleActivity.this, getResources().getString(R.string.error_msg) + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Requests the employee's usable bookings; the reply is handled as case 1, which then chains
     * the Bluetooth lookup.
     */
    void getData() {
        try {
            JSONObject Param_jsonObject = new JSONObject();
            Param_jsonObject.put("MethodName", "GetUsableRentalCarList");
            Param_jsonObject.put("employeeId", Employee_ID);
            new Thread(new Query(1, Param_jsonObject)).start();
        } catch (Exception e) {
        }
    }

    /**
     * 0 requests a return as case 3. 1 requests a start as case 2, unless the rental has already
     * started. Any other tag does nothing.
     */
    void setStatus(int tag) {
        try {
            JSONObject Param_jsonObject = new JSONObject();
            switch (tag) {
                case 0:
                    Param_jsonObject.put("MethodName", "ReturnRentalCar");
                    Param_jsonObject.put("rentalCarId", c.rentalCarId);
                    new Thread(new Query(3, Param_jsonObject)).start();
                    break;
                case 1:
                    // Guards against a second start request when the GATT link reconnects during
                    // an ongoing rental.
                    if (c.rentalIsStart) return;
                    Param_jsonObject.put("MethodName", "StartToUseRentalCar");
                    Param_jsonObject.put("rentalCarId", c.rentalCarId);
                    new Thread(new Query(2, Param_jsonObject)).start();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plain holder for one booking, filled by the case 1 and case 4 handlers and read by the UI
     * and scan code.
     */
    public class CarInfo {
        public String rentalCarId;
        public String rentalCarNumber;
        public String rentalCarUnicode;
        /**
         * null means no booking is loaded, empty means the lookup is pending, and otherwise it
         * holds the text matched against scanned device names.
         */
        public String rentalCarMAC;
        public String rentalCarType;//汽車、機車
        /**
         * Parsed from the server with format and used for the period label and the countdown;
         * rentalIsStart gates lock, unlock and the start request.
         */
        Date rentalStartTime, rentalEndTime;
        boolean rentalIsStart;
    }

}
