/*
 * Stacks WebViews in one container. The constructor adds the main page, onCreateWindow adds a
 * child WebView for each window a page opens, and onCloseWindow removes and destroys it. Every
 * child uses this same client, so windows opened from popups are stacked and closed the same way.
 */
package com.jalrerix.framework.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the given WebView in the given container, and each window its page opens on top of it
 * in the same container until the page closes that window.
 */
public class PopupWebChromeClient extends WebChromeClient
{
    private final Activity mActivity;
    private final ViewGroup mContainer;

    public PopupWebChromeClient(Activity activity, WebView webView, ViewGroup popupContainer)
    {
        mActivity = activity;
        mContainer = popupContainer;
        mContainer.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        WebView child = new WebView(mActivity);
        child.getSettings().setJavaScriptEnabled(true);
        child.getSettings().setSupportMultipleWindows(true);
        child.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        child.setWebViewClient(new WebViewClient());
        child.setWebChromeClient(this);
        mContainer.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The WebViewTransport in resultMsg carries the new view back to the opener. sendToTarget
        // completes the request, and returning true tells the page that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(child);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window)
    {
        mContainer.removeView(window);
        // Destroyed only after removal, so the container no longer holds the view.
        window.destroy();
    }
}
