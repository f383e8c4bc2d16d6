package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.dao.DataBaseHelper;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.dao.LeaderDao;
import com.galnedex.contacts.dao.LoginUserDao;
import com.galnedex.contacts.dao.RoleDao;
import com.galnedex.contacts.dao.RoleRefDao;
import com.galnedex.contacts.dao.UserDao;
import com.galnedex.contacts.network.RetrofitUtil;
import com.galnedex.contacts.pool.MyThreadPoolExecutor;
import com.galnedex.contacts.server.CompanyServer;
import com.galnedex.contacts.service.UpdatePhoneService;
import com.galnedex.contacts.utils.UpdateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the server stand-in on a copy of its data, points the app's server setting at it, and waits for the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public abstract class TestSupport {

    /** Keeps every address a WebView was sent, javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    protected Application app;
    protected CompanyServer server;
    protected File data;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File copy = Files.createTempDirectory("company").toFile();
        for (String name : new String[]{"company.json", "contacts-1.9.3.apk"}) {
            Files.copy(new File("stubs", name).toPath(), new File(copy, name).toPath());
        }
        data = new File(copy, "company.json");
        server = new CompanyServer(0, data);
        app.getSharedPreferences("wwt", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:" + server.getPort()).commit();
        RecordingWebView.urls.clear();
    }

    @After
    public void stopServer() throws Exception {
        waitFor(() -> MyThreadPoolExecutor.getInstance().getActiveCount() == 0);
        server.stop();
        DataBaseHelper.getHelper(app).close();
        for (Class<?> type : new Class<?>[]{DataBaseHelper.class, DepartmentDao.class, LeaderDao.class, LoginUserDao.class,
                RoleDao.class, RoleRefDao.class, UserDao.class, RetrofitUtil.class, UpdateUtils.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        MainActivity.redict_url = "";
    }

    /** The stand-in's data, to change and write back. */
    protected JsonObject readData() throws Exception {
        return new Gson().fromJson(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8), JsonObject.class);
    }

    protected void writeData(JsonObject json) throws Exception {
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Idles the main looper until the condition holds (background threads and the server go on meanwhile). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the javascript: call of that callback and gives its argument ("" when none). */
    protected static String callback(String name) throws Exception {
        String prefix = "javascript:" + name + "(";
        waitFor(() -> RecordingWebView.urls.stream().anyMatch(u -> u.startsWith(prefix)));
        for (String url : RecordingWebView.urls) {
            if (url.startsWith(prefix)) {
                RecordingWebView.urls.remove(url);
                return url.substring(prefix.length(), url.length() - 1);
            }
        }
        throw new AssertionError();
    }

    /** Waits for the next activity that the activity started. */
    protected static Intent nextStarted(android.app.Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the activity's Snackbar and gives its text. */
    protected static String snackbar(android.app.Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((android.widget.TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a method of the `client` object that the activity registered on its WebView, as the page does. */
    protected static Object js(WebView webView, String method, Object... args) throws Exception {
        Object client = shadowOf(webView).getJavascriptInterface("client");
        for (Method candidate : client.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return candidate.invoke(client, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Logs in as 张伟 (U1, company C01) from the page and runs the sync that the login starts, to its end. */
    protected MainActivity login() throws Exception {
        MainActivity activity = startMain();
        js(MainActivity.webView, "loginSuccess", "13800000001", "C01", "U1");
        runSync();
        return activity;
    }

    /** Does the host's part for the UpdatePhoneService that loginSuccess started. */
    protected void startSync() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(UpdatePhoneService.class.getName()));
        Intent intent = started[0];
        Robolectric.buildIntentService(UpdatePhoneService.class, intent).create().handleIntent();
    }

    /** Starts the sync and waits for syncFinish(). */
    protected void runSync() throws Exception {
        startSync();
        assertEquals("", callback("syncFinish"));
    }
}
