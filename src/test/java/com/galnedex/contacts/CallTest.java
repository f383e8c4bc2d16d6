/*
 * Robolectric tests that drive MainActivity, SearchActivity and the incoming-call services through
 * their page interface and the Android shadows. Each test calls a page method through js and reads
 * the text that callback returns for the named page function. Permissions are granted on the
 * application shadow, and results are fed back through onRequestPermissionsResult. The call log
 * comes from CallLogProvider, registered under CallLog.AUTHORITY with a cursor the test fills.
 * Started activities and services are read off the shadows in the order they were started.
 */
package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.TextView;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.activity.SearchActivity;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.service.FxService;
import com.galnedex.contacts.service.IncomingCallService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The call log, calls, the search page's alert, the incoming caller's card, and the permission flows. */
public class CallTest extends TestSupport {


    private static final String CALL = Manifest.permission.CALL_PHONE;
    private static final String CALL_LOG = Manifest.permission.READ_CALL_LOG;

    /** The device's call log, as the host's provider gives it. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Static so a test can fill the rows before the provider is registered. query returns this
         * same cursor for any URI, projection, selection or sort order, so what the caller passes
         * there has no effect.
         */
        static MatrixCursor calls;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return calls;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Parses a callback's JSON text into rows. Gson returns null for an empty string, so callers
     * only use this where rows are expected.
     */
    private static JsonArray rows(String json) {
        return new Gson().fromJson(json, JsonArray.class);
    }

    /**
     * The log has four rows: one known number now, one number absent from the directory, and
     * another known number twice, three days earlier. The test expects the unknown number dropped
     * and the repeat folded into one row with count 2. Durations are shown in whole minutes (130 s
     * gives "2分钟"), today's calls as HH:mm and older ones as MM-dd, and the repeated contact heads
     * the frequent list.
     */
    @Test
    public void callRecordsOfKnownPeopleAreListedAndCounted() throws Exception {
        MainActivity activity = login();
        shadowOf(app).grantPermissions(CALL_LOG);
        // Clears one contact's telephone, so the log is matched against a directory that holds a
        // row with no number.
        DepartmentDao.getInstance(app).helper.getWritableDatabase().execSQL("update t_customer set telephone = null where customerid = 'U3'");
        long now = System.currentTimeMillis();
        // Three days in milliseconds, 3 * 24 * 3600 * 1000 = 259,200,000, computed in long
        // arithmetic because of the L factor.
        long earlier = now - 3 * 24 * 3600 * 1000L;
        CallLogProvider.calls = new MatrixCursor(new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE});
        // Values follow the column order above. Type 1 is CallLog.Calls.INCOMING_TYPE and 2 is
        // OUTGOING_TYPE. The cached name is empty, so the asserted name and department must come
        // from the directory.
        CallLogProvider.calls.addRow(new Object[]{"", "13800000004", now, 130, 1});
        CallLogProvider.calls.addRow(new Object[]{"", "13999999999", now, 60, 1});
        CallLogProvider.calls.addRow(new Object[]{"", "13800000002", earlier, 30, 2});
        CallLogProvider.calls.addRow(new Object[]{"", "13800000002", earlier, 30, 2});
        // Registered after the cursor is filled; without this the resolver finds no provider for
        // the call log authority.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);

        js(MainActivity.webView, "getCallRecords");
        JsonArray calls = rows(callback("setCallList"));
        assertEquals(2, calls.size());
        JsonObject first = calls.get(0).getAsJsonObject();
        assertEquals("刘洋", first.get("username").getAsString());
        assertEquals("技术部", first.get("depname").getAsString());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), first.get("callTime").getAsString());
        assertEquals("2分钟", first.get("duration").getAsString());
        assertEquals(1, first.get("count").getAsInt());
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date(earlier)), calls.get(1).getAsJsonObject().get("callTime").getAsString());
        JsonArray usual = rows(callback("setUsualCall"));
        assertEquals("李娜", usual.get(0).getAsJsonObject().get("username").getAsString());
        assertEquals(2, usual.get(0).getAsJsonObject().get("count").getAsInt());
    }

    /**
     * Only CALL_PHONE is held, so getCallRecords has to request READ_CALL_LOG. Reporting that
     * request as denied must show the asserted snackbar text.
     */
    @Test
    public void callRecordsAskForTheCallLogPermissionAndTellItsDenial() throws Exception {
        MainActivity activity = login();
        shadowOf(app).grantPermissions(CALL);
        js(MainActivity.webView, "getCallRecords");
        assertEquals(CALL_LOG, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝通话记录权限将无法获取通话", snackbar(activity));
    }

    /** The call screen that the activity started, passing over the permission requests it started. */
    private static Intent call(android.app.Activity activity) {
        Intent started;
        // Pops started activities in order and skips anything that is not ACTION_CALL. It returns
        // null once the queue is empty, and the skipped intents are consumed for later calls too.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null && !Intent.ACTION_CALL.equals(started.getAction())) {
        }
        return started;
    }

    private static void assertCall(android.app.Activity activity, String phone) throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since lambdas capture
        // only effectively final locals. The condition holds once a call intent has been popped.
        waitFor(() -> (started[0] = call(activity)) != null);
        assertEquals("tel:" + phone, started[0].getData().toString());
    }

    @Test
    public void callUpAsksForPermissionThenCalls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startMain();
        js(MainActivity.webView, "callUp", "13800000002");
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(CALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // While the permission is still pending, no call screen may have been started.
        assertNull(call(activity));

        shadowOf(app).grantPermissions(CALL);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{CALL}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant result alone must dial the number from the earlier callUp.
        assertCall(activity, "13800000002");
        // With the permission now held, a second callUp dials at once and makes no new request.
        js(MainActivity.webView, "callUp", "13800000003");
        assertCall(activity, "13800000003");
    }

    /**
     * With the rationale flag set, callUp first shows an explanation dialog. Its negative button
     * must not request CALL_PHONE, so the last request is still startup's storage request; its
     * positive button must request CALL_PHONE.
     */
    @Test
    public void rationaleDialogProceedsOrCancels() throws Exception {
        MainActivity activity = startMain();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL, true);
        js(MainActivity.webView, "callUp", "13800000002");
        AlertDialog[] dialog = new AlertDialog[1];
        waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null);
        assertEquals("应用将要申请通话记录权限", ((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString());
        dialog[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Reset so the next wait sees only the dialog from the second callUp, not the one just
        // dismissed.
        ShadowAlertDialog.reset();
        js(MainActivity.webView, "callUp", "13800000002");
        waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(CALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Storage is not granted here, so startup itself requests WRITE_EXTERNAL_STORAGE, and a denial
     * must be reported in a snackbar.
     */
    @Test
    public void deniedStorageIsToldInASnackbar() throws Exception {
        MainActivity activity = startMain();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝存储将部分功能无效", snackbar(activity));
    }

    /**
     * SearchActivity loads the page given in the url extra. Because CALL_PHONE is granted before
     * callUp, the number is dialled without a request.
     */
    @Test
    public void searchPageCallsAndShowsAlerts() throws Exception {
        Intent intent = new Intent(app, SearchActivity.class).putExtra("url", "file:///android_asset/ROOT_BEST/pages/org.html");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shadowOf(app).grantPermissions(CALL);
        js(search.webView, "callUp", "13800000005");
        assertCall(search, "13800000005");

        boolean[] confirmed = new boolean[1];
        // The receiver sets the flag when the result completes, so the flag shows whether
        // onJsAlert confirmed the alert straight away rather than leaving the page waiting.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        shadowOf(search.webView).getWebChromeClient().onJsAlert(search.webView, "", "没有找到", result);
        assertTrue(confirmed[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content is a custom group: child 0 holds the message and child 1 the
        // confirm button, which must close the dialog.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("没有找到", ((TextView) content.getChildAt(0)).getText().toString());
        Button ok = (Button) content.getChildAt(1);
        assertEquals("确定", ok.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void incomingCallFromKnownNumberShowsCallerCardUntilHangUp() throws Exception {
        login();
        // Clears services started during login, so the next started service can only come from the
        // ringing calls.
        shadowOf(app).clearStartedServices();
        ServiceController<IncomingCallService> service = Robolectric.buildService(IncomingCallService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The unknown number rings first. Had it started a card, that card would be the first
        // service read below and the caller assertions would fail.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13999999999");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(FxService.class.getName(), started[0].getComponent().getClassName());
        assertEquals("李娜", started[0].getStringExtra("name"));
        assertEquals("办公室", started[0].getStringExtra("depname"));
        assertEquals("13800000002", started[0].getStringExtra("phone"));
        assertEquals("星河集团总公司", started[0].getStringExtra("companyname"));
        // Two rings must have produced exactly one service start.
        assertNull(shadowOf(app).getNextStartedService());

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Windows already attached are counted so the check is relative: the card must add exactly
        // one window, at index shown.
        int shown = windows.getViews().size();
        ServiceController<FxService> card = Robolectric.buildService(FxService.class, started[0]).create().startCommand(0, 1);
        assertEquals(shown + 1, windows.getViews().size());
        TextView name = windows.getViews().get(shown).findViewById(com.galnedex.contacts.activity.R.id.name);
        assertEquals("李娜", name.getText().toString());

        // Going idle must request a stop of FxService. The shadow only records that stop, so the
        // controller's destroy runs onDestroy to check the window is removed.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(FxService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        card.destroy();
        assertEquals(shown, windows.getViews().size());
    }
}
