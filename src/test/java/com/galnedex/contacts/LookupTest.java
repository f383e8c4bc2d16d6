/*
 * Robolectric tests of the directory look-ups the pages call, run after login has synced the
 * directory as user U1. Each test calls a page method through js, passing the query and, where
 * paged, the page size and page index as strings. It then reads the JSON sent to the named page
 * callback and compares one field of every row, in order, against the expected list. A look-up
 * with no result sends an empty string rather than an empty array.
 */
package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.activity.SearchActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The directory look-ups of both pages, on the stand-in's data after a sync as 张伟 (U1). */
public class LookupTest extends TestSupport {

    /**
     * Taken from MainActivity's static WebView after login, so every test talks to the page that
     * login produced.
     */
    private WebView main;

    @Before
    public void syncAsU1() throws Exception {
        login();
        main = MainActivity.webView;
    }

    /** The rows' values of one field, in the order the page got them. */
    private static List<String> field(String json, String name) {
        // Only called where rows are expected; an empty callback string parses to null, so those
        // cases compare the raw string instead.
        List<String> values = new ArrayList<>();
        for (JsonElement row : new Gson().fromJson(json, JsonArray.class)) {
            values.add(row.getAsJsonObject().get(name).getAsString());
        }
        return values;
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }

    @Test
    public void sameDepartmentIsPagedLeadersFirst() throws Exception {
        // Size 2 with index 0 returns the first two people, and index 1 returns only the third.
        // With three rows, a row offset of 1 would give two people, so the index counts pages.
        js(main, "sameDepartmentUserInfo", "2", "0");
        assertEquals(list("张伟", "李娜"), field(callback("setSameDept"), "username"));
        js(main, "sameDepartmentUserInfo", "2", "1");
        assertEquals(list("王强"), field(callback("setSameDept"), "username"));
    }

    @Test
    public void customerSearchShowsOnlyPeopleTheRoleMaysee() throws Exception {
        // The query "L" matches three people, returned with their departments in a fixed order. An
        // unmatched text gives an empty string.
        js(main, "queryCustomer", "L", "10", "0");
        String json = callback("setCallCustomer");
        assertEquals(list("刘洋", "赵磊", "李娜"), field(json, "username"));
        assertEquals(list("技术部", "销售部", "办公室"), field(json, "depname"));
        js(main, "queryCustomer", "nobody", "10", "0");
        assertEquals("", callback("setCallCustomer"));
    }

    @Test
    public void departmentSearches() throws Exception {
        js(main, "queryDepartment", "分公司");
        assertEquals(list("O2", "O3"), field(callback("setdeplist"), "depid"));
        // One query matches a single department and the other matches none, which again arrives as
        // an empty string.
        js(main, "queryDepListWithCustomer", "ln");
        assertEquals(list("办公室"), field(callback("setCallUnitWithCustomer"), "depname"));
        js(main, "queryDepListWithCustomer", "zm");
        assertEquals("", callback("setCallUnitWithCustomer"));
    }

    @Test
    public void organisationsWithTheirCounts() throws Exception {
        js(main, "queryOrganization", "华");
        String json = callback("setOrganizationlist");
        assertEquals(list("O2", "O3"), field(json, "depid"));
        // Counts come back as strings. The two matched organisations have depnum 0 and 0 and
        // departnum 1 and 0, and the top-level one has 2 and 2.
        assertEquals(list("0", "0"), field(json, "depnum"));
        assertEquals(list("1", "0"), field(json, "departnum"));
        js(main, "queryTopOrganization");
        json = callback("setOrganizationlist");
        assertEquals(list("O1"), field(json, "depid"));
        assertEquals(list("2"), field(json, "depnum"));
        assertEquals(list("2"), field(json, "departnum"));
    }

    @Test
    public void organisationTree() throws Exception {
        // O1 is the only top-level organisation and the parent of O2. O1's children are O2 and O3,
        // and O3 has no children.
        js(main, "querySuperOrgList");
        assertEquals(list("O1"), field(callback("setdeplist"), "depid"));
        js(main, "querySuperOrgListWithOrganization", "O2");
        assertEquals(list("O1"), field(callback("setParentOra"), "depid"));
        js(main, "queryOrgListWithOrganization", "O1");
        assertEquals(list("O2", "O3"), field(callback("setOrgListById"), "depid"));
        js(main, "queryOrgListWithOrganization", "O3");
        assertEquals("", callback("setOrgListById"));
    }

    @Test
    public void searchPageListsDepartmentsAndPeopleOfAnOrganisation() throws Exception {
        // SearchActivity is built with the page URL, the user id and the page type as extras
        // before its WebView is used.
        Intent intent = new Intent(app, SearchActivity.class)
                .putExtra("url", "file:///android_asset/ROOT_BEST/pages/org.html?depid=O1")
                .putExtra("_customid", "U1")
                .putExtra("pageType", "org.html?depid=O1");
        WebView search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get().webView;
        js(search, "queryDepListWithOrganization", "O1");
        assertEquals(list("D1", "D2"), field(callback("setDepsById"), "depid"));
        // Size 10 with index 0 fits all five people under O1 in one page, and O2 gives one. For D1
        // with size 2, index 1 returns a single person from the second page.
        js(search, "queryCusListWithOrganization", "O1", "10", "0");
        assertEquals(list("刘洋", "张伟", "陈静", "李娜", "王强"), field(callback("setPersionById"), "username"));
        js(search, "queryCusListWithOrganization", "O2", "10", "0");
        assertEquals(list("赵磊"), field(callback("setPersionById"), "username"));
        js(search, "queryCusListWithDepartment", "D1", "2", "1");
        assertEquals(list("王强"), field(callback("setPersionById"), "username"));
    }
}
