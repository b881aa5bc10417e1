/*
 * Shows a payment page in a WebView loaded from the intent's "url" extra and lets that page report
 * the outcome through a JavaScript bridge named "JsInterface". A 15-second timer is started before
 * loading. If onPageFinished does not cancel it first, it marks the payment failed and closes the
 * screen. The bridge's success() and fail() set the status text on the UI thread, send tracking
 * events carrying the intent's "price" extra, and close the screen three seconds later.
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

public class TopUpWebViewActivity extends RoamerActivity {

    WebView mWebView;
    PopupWebChromeClient mPopupClient;
    RelativeLayout mPopupContainer;

    /**
     * Raw "price" extra from the intent, possibly null. It is passed unchanged to every tracking
     * and conversion call.
     */
    String mCurrentPrice;

    TextView mStatusText;
    /**
     * Pending load watchdog. It is null when none is scheduled, which makes repeated
     * stopTimeoutTimer calls harmless.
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
        // Returning here skips creating the WebView and the timer, so onDestroy finds mWebView
        // null and skips destroy().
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
        // Scripts in the loaded page reach success() and fail() through this name, so it must
        // match what the page calls.
        mWebView.addJavascriptInterface(JSInterface, "JsInterface");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // Lets scripts ask for new windows. WebView hands those requests to the chrome client set
        // below, which is given mPopupContainer.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        mPopupContainer = (RelativeLayout) findViewById(R.id.popup_container);
        mPopupClient = new PopupWebChromeClient(this, mWebView, mPopupContainer);

        mWebView.setWebChromeClient(mPopupClient);

        // Started before loadUrl so the 15000 ms window covers the whole first load.
        startTimeoutTimer();
        mWebView.loadUrl(url);
    }

    public void startTimeoutTimer() {
        mLoadingTimeout = new Timer();
        // The task runs on the Timer's own thread, so the text change is posted to the UI thread.
        // finishActivity then adds 3000 ms, so a stalled load closes about 18 s after starting.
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
            // cancel drops the scheduled task and purge clears it from the queue. Nulling the
            // field lets a later startTimeoutTimer create a fresh Timer.
            mLoadingTimeout.cancel();
            mLoadingTimeout.purge();
            mLoadingTimeout = null;
        }
    }

    public void finishActivity() {
        // Each call uses its own one-shot Timer so the status message stays visible for 3000 ms
        // before finish(). The task cancels its Timer after posting, which ends that Timer's
        // thread.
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
        // Cancels a still-pending load timeout so it cannot post a failure after the activity is
        // gone.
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
                    "Credit card",
                    "Success",
                    "payment-success",
                    mCurrentPrice);


            // The final true marks the conversion as repeatable, and the price string is sent as
            // its value.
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

            // Unlike success(), this passes a null label and reports no conversion.
            AppTracker.getInstance().trackEvent("Payments",
                    "Credit card",
                    "Fail",
                    null,
                    mCurrentPrice);

          finishActivity();
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, including a return from the background, so one visit can log
        // several page views.
        AppTracker.getInstance().trackEvent("Page view",
                "Add credits",
                "Credit card payment processing",
                null,
                null);

        super.onResume();
    }
}
