package com.galnedex.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's launch example, not part of the test suite: the host's part only. Robolectric creates MainActivity
 * against the server stand-in and prints what the page was sent and what the version check showed.
 */
public class Launch extends TestSupport {

    @Test
    public void launch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        System.out.println("service started: " + shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("page sent: " + RecordingWebView.urls);
        System.out.println("version dialog: "
                + ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
    }
}
