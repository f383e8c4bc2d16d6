/*
 * Checks MainActivity's start: it loads the index page and starts the incoming-call service. A
 * version check against the CompanyServer then offers an update dialog, which downloads the
 * installer to external storage and opens it with the package-archive type. The page can also read
 * the installed version, and ask for an update from any address, through the JavaScript bridge.
 */
package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.service.IncomingCallService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start and its version check, and the version info and update that the page asks for. */
public class StartTest extends TestSupport {

    @Test
    public void startShowsIndexAndStartsIncomingCallService() throws Exception {
        startMain();
        assertEquals("file:///android_asset/ROOT_BEST/pages/index.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        // The shadow application records startService calls, so the next one is the service
        // MainActivity started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersUpdateThenDownloadsAndInstalls() throws Exception {
        // The download writes to external storage, so the permission is granted before the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startMain();
        // The dialog only appears once the version answer has come back, hence the wait. Its
        // message is the server's version number, a colon, then the release note.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1.9.3: 来电名片显示单位名称", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());

        // The positive button downloads contacts-<version>.apk into the external storage root and
        // starts an ACTION_VIEW on that file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = nextStarted(activity);
        File apk = new File(Environment.getExternalStorageDirectory(), "contacts-1.9.3.apk");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(apk.getAbsolutePath(), intent.getData().getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("Stand-in installer"));
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndSameVersionShowsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsonObject json = readData();
        // aIsUpdate 1 marks the update as forced. 1.10.0 must count as newer than the installed
        // 1.9.2, so versions are compared by number; compared as text, 1.10.0 would sort below
        // 1.9.2 and no dialog would show.
        json.getAsJsonObject("version").addProperty("aIsUpdate", 1);
        json.getAsJsonObject("version").addProperty("aVersionNo", "1.10.0");
        writeData(json);
        startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        // A forced update hides the cancel button, and the dialog cannot be dismissed.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        ShadowAlertDialog.reset();
        // A record equal to the installed version must show no dialog. An absence cannot be waited
        // for, so the test lets a second pass and then checks.
        json.getAsJsonObject("version").addProperty("aVersionNo", "1.9.2");
        writeData(json);
        startMain();
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageGetsVersionAndUpdatesFromAnAddress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startMain();
        // getAppVersionInfo returns the installed version name directly, without a callback.
        assertEquals("1.9.2", js(MainActivity.webView, "getAppVersionInfo"));
        String base = "http://127.0.0.1:" + server.getPort() + "/ADRL/download/";
        js(MainActivity.webView, "update", base + "contacts-1.9.3.apk");
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());

        // A missing file gets a 404 from the server, which the app reports with a download-failed
        // toast.
        js(MainActivity.webView, "update", base + "missing.apk");
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
