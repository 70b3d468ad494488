/*
 * Methods marked @JavascriptInterface can be called from the page's script; each forwards to
 * WebActivity or to Definition_Global and returns nothing to the page.
 */
package tw.com.garrilor.garrilor_system;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The portal page's bridge, attached to the WebView as "Android". The page's calls arrive on a
 * background thread of the WebView; starting a screen and its error toast are handed on to the UI
 * thread.
 */
public class SendToJS {

    /**
     * The screen that owns the WebView; every call from the page is routed to it.
     */
    private final WebActivity webActivity;

    public SendToJS(Context context, WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @JavascriptInterface
    public void openBleActivity(final String parameter) {
        // The parameter is final so the posted Runnable can capture it; openBleActivity starts
        // another screen, and that belongs on the UI thread.
        webActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webActivity.openBleActivity(parameter);
            }
        });
    }

    @JavascriptInterface
    public void openLocation(final String location) {
        webActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webActivity.openLocation(location);
            }
        });
    }

    @JavascriptInterface
    public void openCameraScan(boolean startScan) {
        webActivity.openCameraScan(startScan);
    }

    // 登入後由頁面傳入 session，租車頁與充電通知會用到
    @JavascriptInterface
    public void setSession(String session) {
        Definition_Global.setSession(session);
    }
}
