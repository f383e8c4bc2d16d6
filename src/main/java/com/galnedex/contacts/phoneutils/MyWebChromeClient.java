/*
 * Shows the progress layer while the WebView reports less than 100 percent loaded and hides it at
 * 100. Of the constructor's four arguments, only the layout is kept.
 */
package com.galnedex.contacts.phoneutils;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galnedex.contacts.activity.MainActivity;

/**
 * 页面加载中显示进度层, 加载完成后隐藏
 */
public class MyWebChromeClient extends WebChromeClient {

    private final RelativeLayout progress_layout;

    public MyWebChromeClient(boolean loadError, WebView webView, MainActivity activity, RelativeLayout progress_layout) {
        this.progress_layout = progress_layout;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // For example, a progress of 40 shows the layer, and 100 sets it to GONE so it also gives
        // up its layout space.
        progress_layout.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
