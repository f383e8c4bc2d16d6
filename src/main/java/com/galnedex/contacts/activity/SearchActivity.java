/*
 * Hosts a WebView page whose JavaScript calls into the app through an object named client. Through
 * it the page can place a phone call, close itself with a result code, and page through
 * departments and people stored in the local SQLite database. Each query runs on a pool thread and
 * turns the cursor rows into entities. It then hands them to the main thread through handler_ui,
 * which serializes them with Gson and passes them to a page function through a javascript: URL.
 * Calls needing CALL_PHONE go through SearchActivityPermissionsDispatcher, and
 * showRationaleForRecord is marked as the rationale callback for that permission.
 */
package com.galnedex.contacts.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.entity.DepartmentEntity;
import com.galnedex.contacts.entity.UserEntity;
import com.galnedex.contacts.pool.MyThreadPoolExecutor;
import com.wevey.selector.dialog.NormalAlertDialog;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SearchActivity extends AppCompatActivity {
    /**
     * Static so that the pool-thread queries and callphone can reach the activity; set in onCreate
     * and replaced by each new instance.
     */
    public static Context context;
    public WebView webView;
    /**
     * Created together with the activity, so it posts to the main thread. Every WebView call made
     * from a query goes through it, because WebView must be used on that thread while JavaScript
     * interface methods run off it.
     */
    private Handler handler_ui = new Handler();
    private String pageType;
    private String url;
    public AlertDialog alertDialog;
    /**
     * Current user id, bound as the second query parameter so that only people this user's roles
     * may monitor are listed; overwritten from the intent extra in onCreate.
     */
    private String _customid = "";
    private boolean loadError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = SearchActivity.this;

        // All three values come from the starting Intent; url is what the WebView loads at the end
        // of onCreate.
        pageType = getIntent().getStringExtra("pageType");
        url = getIntent().getStringExtra("url");
        _customid = getIntent().getStringExtra("_customid");
        //初始化webview
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The app cache lives in a private app directory named cache; with
        // LOAD_CACHE_ELSE_NETWORK, cached copies are used before the network.
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            // Replaces the page's alert() with a NormalAlertDialog sized as a fraction of the
            // screen. Returning true stops the WebView from showing its own dialog.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //构建一个Builder来显示网页中的对话框
                NormalAlertDialog.Builder builder = new NormalAlertDialog.Builder(view.getContext())
                        .setHeight(0.13f)
                        .setWidth(0.65f)
                        .setTitleVisible(false)
                        .setContentText(message)
                        .setSingleMode(true)
                        .setSingleButtonText("确定")
                        .setSingleButtonTextColor(R.color.blue)
                        .setCanceledOnTouchOutside(true)
                        .setSingleListener(new com.wevey.selector.dialog.DialogInterface.OnSingleClickListener<NormalAlertDialog>() {
                            @Override
                            public void clickSingleButton(NormalAlertDialog dialog, View view) {
                                dialog.dismiss();
                            }
                        });
                NormalAlertDialog dialog = builder.build();
                // Confirmed before the dialog appears, so the page's script continues at once
                // instead of waiting for the button.
                result.confirm();
                dialog.show();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            //只在本应用的页面间跳转, client 接口不交给外部页面
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith("file:///android_asset/");
            }
        });
        // Exposes MyJavaScript to page scripts as client. It is registered before loadUrl so the
        // first page can already use it.
        webView.addJavascriptInterface(new MyJavaScript(), "client");
        webView.loadUrl(url);
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the answer to SearchActivityPermissionsDispatcher, the same class that started the
        // CALL_PHONE request from callUp.
        SearchActivityPermissionsDispatcher.onRequestPermissionsResult(SearchActivity.this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.CALL_PHONE})
    void showRationaleForRecord(PermissionRequest request) {
        showDialog(request, "应用将要申请通话记录权限");
    }

    /**
     * The dialog is not cancelable, so it can only be closed through a button, which calls either
     * request.proceed or request.cancel. The dialog is kept in alertDialog.
     */
    void showDialog(final PermissionRequest request, String message) {
        alertDialog = new AlertDialog.Builder(this)
                .setPositiveButton("好的", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("不给", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    public void callphone(String phone) {
        Log.e("TAG", "dial phone");
        // Checked again even though callers go through the dispatcher; without the permission, a
        // short Snackbar is shown instead of a call.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(webView, "请先打开权限", Snackbar.LENGTH_SHORT).show();
        } else {
            // ACTION_CALL with a tel: URI starts the call directly rather than opening the dialer;
            // for example, phone "123" gives tel:123.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }

    class MyJavaScript {
        @JavascriptInterface
        public void callUp(String phone) {
            SearchActivityPermissionsDispatcher.callphoneWithCheck(SearchActivity.this, phone);
        }

        //关闭当前页面,并按页面设置返回结果码
        @JavascriptInterface
        public void closeWindow(String page) {
            // Result codes let the opener tell which page closed: 1002 for updatePwd, 1001 for
            // skin.html, and no result set for anything else. A null page throws
            // NullPointerException.
            if (page.equals("updatePwd")) {
                setResult(1002);
                finish();
            } else if (page.equals("skin.html")) {
                setResult(1001);
                finish();
            } else {
                finish();
            }
        }

        //查询机构下部门
        @JavascriptInterface
        public void queryDepListWithOrganization(String param) {
            // The database read runs on MyThreadPoolExecutor, so the bridge call returns at once
            // and the answer arrives later through setDepsById.
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Selects undeleted departments of type 0 directly under the given parent;
                    // param is bound through ?, not concatenated into the text.
                    String sql = "select * from t_deprtment where deptype = '0' and delflag = '0' and parentdepid = ?";
                    Log.e("TAG", "查询机构下部门" + sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(param)});
                    final List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String json = "";
                            // With no rows, json stays empty and the page runs setDepsById() with
                            // no argument, so the page function receives undefined.
                            if (departmentEntityList != null && departmentEntityList.size() > 0) {
                                json = new Gson().toJson(departmentEntityList);
                                Log.e("查询机构下部门", json);
                            }
                            webView.loadUrl("javascript:setDepsById(" + json + ")");
                        }
                    });
                }
            });
        }

        //查询机构下人员
        @JavascriptInterface
        public void queryCusListWithOrganization(final String param, final String sPageSize, final String sPageIndex) {
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Integer.valueOf throws NumberFormatException for non-numeric text, which
                    // ends this task before any query runs. pageIndex counts from 0.
                    int pagesize = Integer.valueOf(sPageSize);
                    int pageIndex = Integer.valueOf(sPageIndex);
                    // Joins each customer to their department link and department, keeping
                    // undeleted links and undeleted type-0 departments under parent param. It
                    // keeps only customers for whom the subquery finds a role permission where a
                    // role of _customid monitors a role of that customer. Rows are ordered by
                    // isleader, numeric displaysort, then pysim. The limit clause is offset,count,
                    // so page size 20 with index 2 gives limit 40,20.
                    String sql = "select r.position,d.depname,r.isleader,c.* from t_customer c " +
                            "left join t_dep_customer_ref r on r.userid = c.customerid " +
                            "left join t_deprtment d on d.depid = r.depid " +
                            "where d.parentdepid=? and d.deptype = 0 " +
                            "and d.delflag = 0 " +
                            "and r.delflag = 0 " +
                            "and (select count(1) from t_customer_role_permission ro " +
                            "left join t_customer_role_ref r1 " +
                            "on r1.del_flag = ro.del_flag " +
                            "and ro.monitor_role_id= r1.customer_role_id " +
                            "left join t_customer_role_ref r2 " +
                            "on r2.del_flag = ro.del_flag " +
                            "and  ro.monitored_role_id= r2.customer_role_id " +
                            "where ro.del_flag = 0 " +
                            "and r2.customer_id = c.customerid " +
                            "and r1.customer_id = ? )>0 " +
                            "order by r.isleader,cast(r.displaysort as int),c.pysim " +
                            "limit "+(pageIndex*pagesize)+","+pagesize;

                    Log.e("机构下人员", sql);
                    // Binds param, then _customid, in the order of the two ? marks in the text.
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql,
                            new String[] {String.valueOf(param), String.valueOf(_customid)});
                    final List<UserEntity> userEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        UserEntity userEntity = new UserEntity();
                        userEntity.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                        userEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        userEntity.username = cursor.getString(cursor.getColumnIndex("username"));
                        userEntity.companyaddress = cursor.getString(cursor.getColumnIndex("companyaddress"));
                        userEntity.customerid = cursor.getString(cursor.getColumnIndex("customerid"));
                        userEntity.createdate = cursor.getString(cursor.getColumnIndex("createdate"));
                        // position and isleader are read by index 0 and 2, matching their places
                        // in the select list ahead of c.*, rather than by name.
                        userEntity.position = cursor.getString(0);
                        userEntity.pysim = cursor.getString(cursor.getColumnIndex("pysim"));
                        userEntity.pyfull = cursor.getString(cursor.getColumnIndex("pyfull"));
                        userEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        userEntity.isleader = cursor.getString(2);
                        userEntityList.add(userEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String json = "";
                            if (userEntityList != null && userEntityList.size() > 0) {
                                json = new Gson().toJson(userEntityList);
                            }
                            Log.e("TAG", "机构下人员" + json);
                            // An empty page runs setPersionById() with no argument, so the page
                            // function receives undefined.
                            webView.loadUrl("javascript:setPersionById(" + json + ")");
                        }
                    });
                }
            });
        }

        //查询部门下人员
        @JavascriptInterface
        public void queryCusListWithDepartment(final String param, final String sPageSize, final String sPageIndex) {
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Same paging as queryCusListWithOrganization: the offset is
                    // pageIndex*pagesize and the count is pagesize.
                    int pagesize = Integer.valueOf(sPageSize);
                    int pageIndex = Integer.valueOf(sPageIndex);
                    // Differs from the organization query in matching d.depid = param rather than
                    // the parent, and it has no deptype test. It lists the people of that one
                    // department, filtered by the same role subquery and in the same order.
                    String sql = "select t.position,d.depname,t.isleader,c.* from t_customer c " +
                            "left join t_dep_customer_ref t on t.userid = c.customerid " +
                            "left join t_deprtment d on d.depid = t.depid " +
                            "where d.depid = ? and d.delflag = 0 " +
                            "and t.delflag=0 " +
                            "and " +
                            "( " +
                            "select count(1) from t_customer_role_permission ro " +
                            "left join t_customer_role_ref r1 on r1.del_flag = ro.del_flag " +
                            "and ro.monitor_role_id= r1.customer_role_id " +
                            "left join t_customer_role_ref r2 on r2.del_flag = ro.del_flag " +
                            "and  ro.monitored_role_id= r2.customer_role_id " +
                            "where ro.del_flag = 0 " +
                            "and r2.customer_id = c.customerid " +
                            "and r1.customer_id = ? " +
                            ")>0 " +
                            "order by t.isleader,cast(t.displaysort as int),c.pysim " +
                            "limit "+(pageIndex*pagesize)+","+pagesize;
                    Log.e("TAG", "部门下人员" + sql);
                    // The same two bindings as before: param for d.depid, then _customid for the
                    // role subquery.
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql,
                            new String[] {String.valueOf(param), String.valueOf(_customid)});
                    final List<UserEntity> userEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        UserEntity userEntity = new UserEntity();
                        userEntity.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                        userEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        userEntity.username = cursor.getString(cursor.getColumnIndex("username"));
                        userEntity.companyaddress = cursor.getString(cursor.getColumnIndex("companyaddress"));
                        userEntity.customerid = cursor.getString(cursor.getColumnIndex("customerid"));
                        userEntity.createdate = cursor.getString(cursor.getColumnIndex("createdate"));
                        userEntity.position = cursor.getString(0);
                        userEntity.pysim = cursor.getString(cursor.getColumnIndex("pysim"));
                        userEntity.pyfull = cursor.getString(cursor.getColumnIndex("pyfull"));
                        userEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        userEntity.isleader = cursor.getString(2);
                        userEntityList.add(userEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String json = "";
                            if (userEntityList != null && userEntityList.size() > 0) {
                                json = new Gson().toJson(userEntityList);
                                Log.e("部门下人员", json);
                            }
                            // Calls the same page function as the organization query, so the page
                            // handles both lists alike.
                            webView.loadUrl("javascript:setPersionById(" + json + ")");
                        }
                    });
                }
            });
        }
    }
}
