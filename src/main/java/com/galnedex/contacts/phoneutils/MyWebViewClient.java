/*
 * Keeps navigation inside the WebView only for bundled asset pages and pages on the configured
 * server. It records each page that starts loading in MainActivity.redict_url.
 */
package com.galnedex.contacts.phoneutils;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.network.RetrofitUtil;

/**
 * 跳转到本应用页面或服务器页面时留在 WebView 中, 外部页面不载入 (client 接口不交给它), 并记下当前页面地址 (返回键据此判断)
 */
public class MyWebViewClient extends WebViewClient {

    public MyWebViewClient(boolean loadError) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///android_asset/") || url.startsWith(RetrofitUtil.server(view.getContext()) + "/")) {
            view.loadUrl(url);
        }
        // Returning true for every URL means the WebView never follows a link on its own; any
        // other address is simply not loaded.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MainActivity.redict_url = url;
    }
}
