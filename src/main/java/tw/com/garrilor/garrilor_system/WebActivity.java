/*
 * Hosts the web app in a WebView and connects it to native features: QR scanning with the camera,
 * a Bluetooth screen, map navigation, notification dialogs and the push token. onCreate runs
 * setLayout to build the WebView, asks for runtime permissions according to the API level, and
 * ties the camera preview surface to a barcode detector that reads only QR codes. Every result
 * goes back to the page as a "javascript:" string, run with evaluateJavascript or loadUrl.
 * Definition_Global holds the shared state: a pending page that is reset to empty after each call,
 * plus the session and the token. The broadcast receiver is registered in onResume and removed in
 * onPause, so notification dialogs appear only while the activity is in the foreground.
 */
package tw.com.garrilor.garrilor_system;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import org.json.JSONObject;

public class WebActivity extends AppCompatActivity{

    /**
     * Created in setLayout, which onCreate runs before the scanner, receiver or permission code
     * can use it; every call into the page goes through this view.
     */
    WebView webView;
    SendToJS sendToJS;

    /**
     * The scan overlay: the preview surface and its leave button are always shown and hidden
     * together.
     */
    SurfaceView surfaceView;
    TextView tv_leaveCamera;

    /**
     * The detector decodes frames that the camera source feeds it; the camera runs only while the
     * preview surface exists.
     */
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;

    /**
     * Set in the constructor so it is ready before setLayout loads it as the first page.
     */
    String strURL;

    public WebActivity(){
        strURL = "https://www.charging-portal.example/views/login.html";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must run before the detector processor or receiver can fire, because both call webView.
        setLayout();

        // Remote debugging of the page is turned on for every build on API 19 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // True when the camera is not granted, or when any of the two Bluetooth permissions or the
        // notification permission reports denied. The other three are checked against DENIED, not
        // against GRANTED.
        boolean notAllPermission = !(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED);

        // Same test without the notification permission, used on API 31 and 32.
        boolean notBlueToothPermission = !(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED);

        // Bluetooth runtime permissions exist from API 31 and notification permission from API 33,
        // so each level asks only for what it has; every path uses request code 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notAllPermission) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && notBlueToothPermission))
            {
                // The array order matters: onRequestPermissionsResult reads grantResults by index,
                // with 0 for camera, 1 and 2 for Bluetooth and 3 for notifications.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS}, 1);
                else
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1);
            }

        }
        else{
            //API低於 31 的情況
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        surfaceView = findViewById(R.id.surfaceView);
        tv_leaveCamera = findViewById(R.id.tv_leaveCamera);//離開相機

        // Only QR codes are decoded; autofocus helps with codes held close to the lens.
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setAutoFocusEnabled(true).build();

        // Hiding the SurfaceView destroys its surface, which calls surfaceDestroyed and stops the
        // camera, so this button also ends scanning.
        tv_leaveCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    tv_leaveCamera.setVisibility(View.GONE);
                    surfaceView.setVisibility(View.GONE);
                }catch (Exception e){}
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // With no camera permission the overlay can still be shown but stays blank; this
                // callback does not ask for the permission.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    // A failed start is only logged, which leaves the preview empty with no
                    // message to the user.
                    cameraSource.start(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                cameraSource.stop();
            }
        });

        // The processor runs off the UI thread, so view and WebView work is posted with
        // runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // When a frame holds several codes, only the first is used; empty frames are
                // ignored.
                if (barcodes.size() != 0) {
                    final String logQrCode = barcodes.valueAt(0).displayValue;
                    Log.d("logQrcode", logQrCode);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hiding the surface stops the camera through surfaceDestroyed, so the
                            // scan ends after the first hit.
                            surfaceView.setVisibility(View.GONE);
                            tv_leaveCamera.setVisibility(View.GONE);
                            // 掃描內容以 JS 字串字面值傳入，避免被當成程式碼執行
                            String function = "javascript:checkScanData(" + JSONObject.quote(logQrCode) + ");";
                            // evaluateJavascript needs API 19. On older devices loadUrl gives no
                            // callback, so the pending page is cleared right away.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(function, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // Clears the pending page once the script has run, so
                                        // onResume will not forward it later.
                                        Definition_Global.setPage("");
                                    }
                                });
                            }
                            else {
                                webView.loadUrl(function);
                                Definition_Global.setPage("");
                            }
                        }
                    });
                    return;
                }
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Called on every resume, including after the user returns from the system permission
            // screen.
            Permission.getInstance().checkPermission(this);

            // A pending page is forwarded once. For example, a page value abc becomes
            // goData("abc"), and the value is then cleared so the next resume does not replay it.
            if (Definition_Global.getPage() != null && !Definition_Global.getPage().equals("")) {
                String function ="javascript:goData(" + JSONObject.quote(Definition_Global.getPage()) + ");";
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                           Definition_Global.setPage("");
                        }
                    });
                }
                else {
                    webView.loadUrl(function);
                    Definition_Global.setPage("");
                }
            }

            // Matched by unregisterReceiver in onPause; broadcasts sent while the activity is
            // paused are never received.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("chargeCarLocalBroadcast"));
        }catch (Exception e){}

    }

    /**
     * Shows a dialog for each local broadcast that carries both "title" and "message" extras; a
     * broadcast missing either is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String title = intent.getStringExtra("title");
            final String body = intent.getStringExtra("message");
            if(title != null && body != null) {
                String message = body;
                // Bodies that contain the charge-started or charge-finished phrase get a fixed
                // sentence in their place. If a body contains both, the charge-finished sentence
                // wins because it is checked second.
                if (body.contains("開始充電")) {
                    message = "你的車輛已經開始充電";
                }
                if (body.contains("充電完成")) {
                    message = "你的車輛已經充電完成";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                // The OK button forwards to the charging page only for those two kinds of message
                // and only when a session is set. It passes the original body, not the replaced
                // text.
                builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (body.contains("充電完成") || body.contains("開始充電")) {
                            if (Definition_Global.getSession() != null && !Definition_Global.getSession().equals("")) {
                                // 呼叫javascript function
                                String function = "javascript:goToChargePage('chargingPileCharging'," + JSONObject.quote(body) + ");";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // SDK_INT 要為 >= 19 （android 4.4 以上版本）
                                    webView.evaluateJavascript(function, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            Definition_Global.setPage("");
                                        }
                                    });
                                } else {
                                    webView.loadUrl(function);
                                    Definition_Global.setPage("");
                                }
                            }
                        }
                    }
                });
                // The dialog can't be dismissed by back or by an outside tap; the button is the
                // only way to close it.
                builder.setCancelable(false);
                builder.show();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request made in onCreate; the indexes follow that request's array order.
        if(requestCode == 1){
            //判斷使用者是不是點拒絕用戶
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Index 0 is always the camera; when it is granted, the shared Permission check
                // runs again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permission.getInstance().checkPermission(this);
                }
                // Indexes 1 and 2 are the Bluetooth connect and scan permissions, and both show
                // the same Bluetooth toast.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionBlueTooth), Toast.LENGTH_SHORT).show();
                }
                if (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionBlueTooth), Toast.LENGTH_SHORT).show();
                }
                // Index 3 exists only in the API 33 request, which added the notification
                // permission.
                if (grantResults.length > 3 && grantResults[3] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionNotification), Toast.LENGTH_SHORT).show();
                }
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permission.getInstance().checkPermission(this);
                }
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionBlueTooth), Toast.LENGTH_SHORT).show();
                }
                if (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionBlueTooth), Toast.LENGTH_SHORT).show();
                }
                if (grantResults.length > 3 && grantResults[3] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionNotification), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                // Below API 31 only the camera was requested, so index 0 is the only result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permission.getInstance().checkPermission(this);
                }
            }
        }
        // For code 2, a denial at index 0 shows the Bluetooth toast.
        if(requestCode == 2)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.requestPermissionBlueTooth), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void setLayout() {
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Geolocation is turned on here, and the chrome client below grants it to the page.
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.requestFocus();
        webView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback callback) {
                // Grants location to every origin without prompting; false means the grant is not
                // kept for later loads.
                callback.invoke(origin, true, false);
            }
        });
        // This override replaces MyWebViewClient's version. Returning false lets the WebView load
        // the URL itself.
        webView.setWebViewClient(new MyWebViewClient() {
            @SuppressLint({"NewApi", "ResourceAsColor"})
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /**
                 * 以 tel: 開頭，就開啟撥號功能
                 */
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    overridePendingTransition(0, 0);
                    return true;
                }

                if(url.toLowerCase().contains("login.html?Logout".toLowerCase())==true)
                {
                    try {
                    }catch (Exception e){}
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every page load, so each page gets fcm_token defined again. A failed
                // fetch leaves the variable unset and the stored token unchanged.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult();
                        Definition_Global.setToken(token);
                        String function = "javascript:var fcm_token ='" + token + "';";
                        Log.d("fcm_token", token);
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(function, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {

                                }
                            });
                        }
                        else{
                            view.loadUrl(function);
                        }
                    }
                });

            }

        });
        // Exposed to the page as window.Android. Adding it before loadUrl lets the first page
        // already see the object.
        sendToJS = new SendToJS(this, this);
        webView.addJavascriptInterface(sendToJS, "Android");
        webView.loadUrl(strURL); // 登入頁面

        // The cache is cleared with disk files included right after the first load starts.
        webView.clearCache(true);

    }

    /**
     * Base client that loads every link inside this WebView instead of handing it to another app.
     */
    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        try{
            // Blanks the page and then releases the camera. A failure at any step is swallowed,
            // and the later steps in the block are skipped.
            webView.loadUrl("");
            super.onDestroy();
            webView.clearCache(true);
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            cameraSource.release();
        }catch (Exception e){}

    }

    /**
     * The parameter must be JSON with string fields Employee_ID and Team_ID. Bad JSON or a missing
     * key ends in the open-page error toast instead of a crash.
     */
    public void openBleActivity(String parameter) {
        try {
            JSONObject mJSONObject = new JSONObject(parameter);

            Intent intent = new Intent(this,BleActivity.class);
            intent.putExtra("Employee_ID", mJSONObject.getString("Employee_ID"));
            intent.putExtra("Team_ID", mJSONObject.getString("Team_ID"));

            // FLAG_ACTIVITY_NO_ANIMATION 封鎖轉場動畫
            startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),1);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_page_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * runOnUiThread lets callers on any thread toggle the overlay. Showing the surface creates it,
     * which starts the camera in surfaceCreated.
     */
    public void openCameraScan(final Boolean startScan){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(startScan){
                    surfaceView.setVisibility(View.VISIBLE);
                    tv_leaveCamera.setVisibility(View.VISIBLE);
                }
                else{
                    surfaceView.setVisibility(View.GONE);
                    tv_leaveCamera.setVisibility(View.GONE);
                }
            }
        });



    }

    /**
     * Example: a current position of 25.0,121.5 and a target of 24.1,120.6 give
     * maps?saddr=25.0,121.5&daddr=24.1,120.6.
     */
    public void openLocation(String location) {
        try {
            JSONObject mJSONObject = new JSONObject(location);
            String current_latitude = mJSONObject.getString("current_latitude");
            String current_longitude = mJSONObject.getString("current_longitude");
            String target_latitude = mJSONObject.getString("target_latitude");
            String target_longitude = mJSONObject.getString("target_longitude");

            String saddr = "saddr="+current_latitude+","+current_longitude;
            String daddr = "daddr="+target_latitude+","+target_longitude;

            String uri = "http://maps.google.com/maps?"+saddr+"&"+daddr;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,	Uri.parse(uri));
            // Sends the intent to the Google Maps app by class name. If that app is absent,
            // startActivity throws and the catch shows the error toast.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_page_error), Toast.LENGTH_SHORT).show();
        }
    }


}
