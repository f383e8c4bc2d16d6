package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.service.IncomingCallService;

import org.junit.Test;

public class StartTest extends TestSupport {

    @Test
    public void startShowsIndexAndStartsIncomingCallService() throws Exception {
        MainActivity activity = startMain();
        assertEquals("file:///android_asset/ROOT_BEST/pages/index.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), service.getComponent().getClassName());
    }
}
