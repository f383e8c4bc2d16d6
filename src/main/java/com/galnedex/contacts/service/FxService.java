/*
 * Draws a caller card over other apps. Each start command inflates the card layout, fills its four
 * text fields from the intent extras and adds it as a centred, non-focusable window. The previous
 * card is removed first, so this service shows at most one, and onDestroy takes the last one down.
 */
package com.galnedex.contacts.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galnedex.contacts.activity.R;

/**
 * 来电悬浮窗: 显示来电人的姓名、部门、电话和单位, 服务结束时移除
 */
public class FxService extends Service {

    private WindowManager windowManager;
    private View floatView;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without this removal, a second start while a card is showing would leave the older
        // window attached with no reference left to remove it.
        if (floatView != null) {
            windowManager.removeView(floatView);
        }
        floatView = LayoutInflater.from(this).inflate(R.layout.float_caller, null);
        ((TextView) floatView.findViewById(R.id.name)).setText(intent.getStringExtra("name"));
        ((TextView) floatView.findViewById(R.id.depname)).setText(intent.getStringExtra("depname"));
        ((TextView) floatView.findViewById(R.id.phone)).setText(intent.getStringExtra("phone"));
        ((TextView) floatView.findViewById(R.id.companyname)).setText(intent.getStringExtra("companyname"));

        // FLAG_NOT_FOCUSABLE leaves focus and key input with the app underneath the card.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager.addView(floatView, params);
        // START_NOT_STICKY stops the system from restarting the service with a null intent after
        // the process is killed; this method reads extras from that intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }
}
