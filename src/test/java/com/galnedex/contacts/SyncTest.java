/*
 * Checks the sync that the page's loginSuccess call starts. It stores the login user with an
 * update time for each table. UpdatePhoneService then pulls users, leaders, roles, role references
 * and departments from the CompanyServer page by page, keeping the newest update time of each
 * table. Later syncs only ask for rows changed since those times, failed requests are retried a
 * fixed number of times, and a login with another phone clears every table first.
 */
package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.dao.LeaderDao;
import com.galnedex.contacts.dao.LoginUserDao;
import com.galnedex.contacts.dao.RoleDao;
import com.galnedex.contacts.dao.RoleRefDao;
import com.galnedex.contacts.dao.UserDao;
import com.galnedex.contacts.entity.LoginUserEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** loginSuccess and the sync that it starts, against the server stand-in. */
public class SyncTest extends TestSupport {

    /**
     * The update time a new login user starts with for every table. It is earlier than any row, so
     * the first sync asks for all rows.
     */
    private static final String FIRST = "1990-01-01 00:00:00";

    @Test
    public void firstLoginStoresUserAndSyncsAllTablesPageByPage() throws Exception {
        JsonObject json = readData();
        JsonObject company = json.getAsJsonObject("companies").getAsJsonObject("C01");
        // Adds 150 copies of the second row to the user and role tables, each with a distinct key.
        // 100 share an earlier time and 50 a later one, so the rows need more than one page and
        // the stored time must end at the later value.
        for (String[] table : new String[][]{{"queryCusList", "customerid", "updatedate"}, {"queryRole", "permission_id", "update_date"}}) {
            JsonArray rows = company.getAsJsonArray(table[0]);
            for (int i = 0; i < 150; i++) {
                JsonObject row = rows.get(1).getAsJsonObject().deepCopy();
                row.addProperty(table[1], "X" + i);
                row.addProperty(table[2], "2026-02-01 10:" + (i < 100 ? "00" : "30") + ":00");
                rows.add(row);
            }
        }
        writeData(json);

        startMain();
        js(MainActivity.webView, "loginSuccess", "13800000001", "C01", "U1");
        waitFor(() -> LoginUserDao.getInstance(app).queryLogin() != null);
        LoginUserEntity user = LoginUserDao.getInstance(app).queryLogin();
        assertEquals(FIRST, user.userUpdateTime);
        assertEquals(FIRST, user.departmentUpdateTime);
        runSync();

        // Users: 8 from the data plus 150 added gives 158. Roles: 4 plus 150 gives 154. So every
        // page was fetched, while the other tables keep their original counts.
        assertEquals(158, UserDao.getInstance(app).queryAll().size());
        assertEquals(8, LeaderDao.getInstance(app).queryAll().size());
        assertEquals(154, RoleDao.getInstance(app).queryAll().size());
        assertEquals(7, RoleRefDao.getInstance(app).queryAll().size());
        assertEquals(8, DepartmentDao.getInstance(app).queryAll().size());
        user = LoginUserDao.getInstance(app).queryLogin();
        // Each table's stored time is the latest update among the rows it received. The user and
        // role times move to the later copies, while the other tables keep the time of their own
        // newest row.
        assertEquals("2026-02-01 10:30:00", user.userUpdateTime);
        assertEquals("2026-01-07 09:00:00", user.leaderUpdateTime);
        assertEquals("2026-02-01 10:30:00", user.roleUpdateTime);
        assertEquals("2026-01-09 09:00:00", user.roleRefUpdateTime);
        assertEquals("2026-01-05 09:00:00", user.departmentUpdateTime);
    }

    @Test
    public void laterSyncUpdatesChangedRowsAndAddsNewOnes() throws Exception {
        login();
        JsonObject json = readData();
        JsonObject company = json.getAsJsonObject("companies").getAsJsonObject("C01");
        // Row 1 is user U2. Giving it a newer update time, and adding a copy under U9, checks that
        // the next sync replaces rows by customer id and inserts ids it does not know.
        JsonObject changed = company.getAsJsonArray("queryCusList").get(1).getAsJsonObject();
        changed.addProperty("username", "李娜娜");
        changed.addProperty("updatedate", "2026-03-01 09:00:00");
        JsonObject added = changed.deepCopy();
        added.addProperty("customerid", "U9");
        added.addProperty("username", "吴昊");
        company.getAsJsonArray("queryCusList").add(added);
        JsonObject department = company.getAsJsonArray("queryDepList").get(5).getAsJsonObject();
        department.addProperty("depname", "研发部");
        department.addProperty("updatedate", "2026-03-01 09:00:00");
        writeData(json);

        js(MainActivity.webView, "loginSuccess", "13800000001", "C01", "U1");
        runSync();

        // 8 users before plus U9 gives 9, because the changed U2 is updated in place, not added
        // again. Departments stay at 8 for the same reason.
        assertEquals(9, UserDao.getInstance(app).queryAll().size());
        assertEquals("李娜娜", UserDao.getInstance(app).getUserByCustomerID("U2").get(0).username);
        assertEquals("吴昊", UserDao.getInstance(app).getUserByCustomerID("U9").get(0).username);
        assertEquals(8, DepartmentDao.getInstance(app).queryAll().size());
        assertEquals("研发部", DepartmentDao.getInstance(app).getByDepid("D2").depname);
        // The user time advances to the changed rows' time, the newest the server had.
        assertEquals("2026-03-01 09:00:00", LoginUserDao.getInstance(app).queryLogin().userUpdateTime);
    }

    /**
     * Counts the log lines in which the sync reports a user-table failure, one per attempt.
     */
    private static long userFailures() {
        return ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.startsWith("同步人员失败")).count();
    }

    @Test
    public void unreachableServerIsRetriedThreeTimesThenLeft() throws Exception {
        startMain();
        js(MainActivity.webView, "loginSuccess", "13800000001", "C01", "U1");
        // Stopping the server after login makes every sync request fail.
        server.stop();
        startSync();
        // Each turn advances the main looper by a second so that any delayed retries posted there
        // can run. It stops once four failures are logged: the first try and three retries.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return userFailures() >= 4;
        });
        // Half a second of real time follows, with ten looper seconds per turn, giving any further
        // retry every chance to appear. The count must still be four.
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return System.currentTimeMillis() > later;
        });
        assertEquals(4, userFailures());
    }

    @Test
    public void anotherPhoneClearsAllTablesBeforeSyncing() throws Exception {
        login();
        // A login with a different phone and company replaces the single login user and resets its
        // times to FIRST. It also empties all five data tables. The checks run right after the
        // sync service is started, before it is handled.
        js(MainActivity.webView, "loginSuccess", "13900000009", "C02", "V1");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("13900000009", LoginUserDao.getInstance(app).queryLogin().phone);
        assertEquals(1, LoginUserDao.getInstance(app).queryAll().size());
        assertEquals(FIRST, LoginUserDao.getInstance(app).queryLogin().roleRefUpdateTime);
        assertTrue(UserDao.getInstance(app).queryAll().isEmpty());
        assertTrue(LeaderDao.getInstance(app).queryAll().isEmpty());
        assertTrue(RoleDao.getInstance(app).queryAll().isEmpty());
        assertTrue(RoleRefDao.getInstance(app).queryAll().isEmpty());
        assertTrue(DepartmentDao.getInstance(app).queryAll().isEmpty());
    }
}
