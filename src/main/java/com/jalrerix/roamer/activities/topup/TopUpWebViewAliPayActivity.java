/*
 * Runs an AliPay payment page in a WebView opened from the intent's "url" extra, and uses the
 * page's calls to a "JsInterface" bridge to learn whether payment worked. Loading is guarded by a
 * 15-second timer. The first finished page cancels it; otherwise it shows a failure and closes the
 * screen. success() and fail() update the status text on the UI thread, send "AliPay Web View"
 * tracking events with the intent's "price" extra, and schedule closing after three seconds.
 */
package com.jalrerix.roamer.activities.topup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.views.PopupWebChromeClient;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.Timer;
import java.util.TimerTask;

public class TopUpWebViewAliPayActivity extends RoamerActivity {

    WebView mWebView;
    PopupWebChromeClient mPopupClient;
    RelativeLayout mPopupContainer;

    /**
     * The "price" extra as given, which may be null. It is forwarded untouched to tracking and the
     * conversion report.
     */
    String mCurrentPrice;

    TextView mStatusText;
    /**
     * Holds the load timeout while it is pending, and null otherwise, so stopping twice is
     * harmless.
     */
    Timer mLoadingTimeout;
    private final int PAGE_LOADING_TIMEOUT = 15000; // 15s
    JavaScriptInterface JSInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_top_up_credit_card);

        Intent activityIntent = getIntent();
        mStatusText = (TextView) findViewById(R.id.status_text);

        // Finish activity if no url is provided via intent
        String url = activityIntent.getStringExtra("url");
        // Leaving before any setup means no WebView or timer exists, and onDestroy's null check
        // skips destroy().
        if (url == null) {
            finish();
            return;
        }

        mCurrentPrice = activityIntent.getStringExtra("price");

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                stopTimeoutTimer();
            }
        };

        JSInterface = new JavaScriptInterface(this);

        mWebView = new WebView(this);
        mWebView.setWebViewClient(webClient);
        // The bridge name the page's scripts use to call success() and fail(). Changing it cuts
        // those callbacks off.
        mWebView.addJavascriptInterface(JSInterface, "JsInterface");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // Allows script-opened windows. WebView passes those requests to the chrome client
        // installed below, which holds mPopupContainer.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        mPopupContainer = (RelativeLayout) findViewById(R.id.popup_container);
        mPopupClient = new PopupWebChromeClient(this, mWebView, mPopupContainer);

        mWebView.setWebChromeClient(mPopupClient);

        // Scheduled before loadUrl so the whole first load counts against the 15000 ms limit.
        startTimeoutTimer();
        mWebView.loadUrl(url);
    }

    public void startTimeoutTimer() {
        mLoadingTimeout = new Timer();
        // Fires on the Timer's background thread, so the failure text goes through runOnUiThread.
        // With finishActivity's extra 3000 ms, a hung load closes roughly 18 s after it began.
        mLoadingTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(R.string.payment_fail);
                    }
                });

                finishActivity();

            }
        }, PAGE_LOADING_TIMEOUT);
    }

    public void stopTimeoutTimer() {
        if (mLoadingTimeout != null) {
            // cancel stops the task, and purge removes it from the Timer's queue. Clearing the
            // field lets startTimeoutTimer make a new Timer later.
            mLoadingTimeout.cancel();
            mLoadingTimeout.purge();
            mLoadingTimeout = null;
        }
    }

    public void finishActivity() {
        // A fresh Timer per call keeps the outcome message on screen for 3000 ms before finish().
        // Cancelling it inside the task stops its thread once the finish is posted.
        final Timer closeTimer = new Timer();
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                closeTimer.cancel();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending load timeout so it cannot show a failure after destruction.
        stopTimeoutTimer();
        if (mWebView != null)
            mWebView.destroy();
        super.onDestroy();
    }

    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void success() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusText.setText(R.string.payment_success);
                }
            });

            AppTracker.getInstance().trackEvent("Payments",
                    "AliPay Web View",
                    "Success",
                    "payment-success",
                    mCurrentPrice);


            // The price string becomes the conversion value, and true marks the conversion as
            // repeatable.
            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                    "YOUR_CONVERSION_ID",
                    "YOUR_CONVERSION_LABEL",
                    mCurrentPrice,
                    true);


            finishActivity();
        }

        @JavascriptInterface
        public void fail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusText.setText(R.string.payment_fail);
                }
            });

            // Differs from success() by sending a null label and no conversion report.
            AppTracker.getInstance().trackEvent("Payments",
                    "AliPay Web View",
                    "Fail",
                    null,
                    mCurrentPrice);

          finishActivity();
        }
    }

    @Override
    public void onResume() {
        // Logged on each resume, not only when first shown, so returning to this screen counts
        // again.
        AppTracker.getInstance().trackEvent("Page view",
                "Add credits",
                "AliPay Web View payment processing",
                null,
                null);

        super.onResume();
    }
}
