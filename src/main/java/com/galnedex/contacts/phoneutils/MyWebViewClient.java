package com.galnedex.contacts.phoneutils;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnedex.contacts.activity.MainActivity;

/**
 * 页面内跳转留在 WebView 中, 并记下当前页面地址 (返回键据此判断)
 */
public class MyWebViewClient extends WebViewClient {

    public MyWebViewClient(boolean loadError) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MainActivity.redict_url = url;
    }
}
