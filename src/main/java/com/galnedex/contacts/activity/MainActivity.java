/*
 * Hosts a WebView that shows a bundled HTML page and exposes a Java object named "client" to that
 * page's JavaScript. Page calls run SQLite queries over the local contact tables on a shared
 * thread pool. The results are posted back to the main thread and pushed into the page by loading
 * "javascript:fn(json)" URLs. At startup the activity builds the WebView, starts a call-listening
 * service, then asks for storage permission before checking the server for a newer app version.
 * Methods marked with permission annotations are reached only through
 * MainActivityPermissionsDispatcher's WithCheck methods. The field _customid links login to later
 * queries, and redict_url and logout steer back-key handling.
 */
package com.galnedex.contacts.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galnedex.contacts.R;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.dao.LeaderDao;
import com.galnedex.contacts.dao.LoginUserDao;
import com.galnedex.contacts.dao.RoleDao;
import com.galnedex.contacts.dao.RoleRefDao;
import com.galnedex.contacts.dao.UserDao;
import com.galnedex.contacts.entity.DepartmentEntity;
import com.galnedex.contacts.entity.DepartmentResultEntity;
import com.galnedex.contacts.entity.LeaderEntity;
import com.galnedex.contacts.entity.LoginUserEntity;
import com.galnedex.contacts.entity.ResultData;
import com.galnedex.contacts.entity.RoleEntity;
import com.galnedex.contacts.entity.RoleRefEntity;
import com.galnedex.contacts.entity.UserEntity;
import com.galnedex.contacts.network.RetrofitUtil;
import com.galnedex.contacts.phoneutils.MyWebChromeClient;
import com.galnedex.contacts.phoneutils.MyWebViewClient;
import com.galnedex.contacts.phoneutils.Phone;
import com.galnedex.contacts.pool.MyThreadPoolExecutor;
import com.galnedex.contacts.service.IncomingCallService;
import com.galnedex.contacts.service.UpdatePhoneService;
import com.galnedex.contacts.utils.UpdateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import rx.Subscriber;

/** 初始主页面
 */
@RuntimePermissions
public class MainActivity extends BaseActivity {

    /**
     * Set to this in onCreate before initView runs, because initView, the DAOs and the
     * shared-preference calls all read it.
     */
    private Context context;
    /**
     * Static, so the static sysInit can reach it; sysInit dismisses it only when it is non-null.
     */
    private static ProgressDialog dialog = null;
    /**
     * Read by onKeyDown: while it contains "main" or "index", the back key needs a double press to
     * exit instead of going back in WebView history.
     */
    public static String redict_url = "";
    /**
     * Static so sysInit can call into the page without an activity instance; it holds the view
     * from whichever MainActivity last ran initView.
     */
    public static WebView webView;
    /**
     * Handed to the chrome client in initView; tapping it hides it.
     */
    public RelativeLayout progress_layout;
    private Phone myPhone;
    /**
     * Evaluated when the activity is constructed and used as the download directory for updates,
     * which is why the update paths are guarded by WRITE_EXTERNAL_STORAGE.
     */
    String destFileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Created while the activity is constructed on the main thread, so its posts run there.
     * JavaScript-interface calls arrive on a background thread and pool tasks run off the main
     * thread, and WebView calls must happen on the main thread.
     */
    private  Handler handler_ui=new  Handler ();
    /**
     * A primitive, so the two WebView clients each receive a copy of its value; anything they
     * change does not flow back into this field.
     */
    private boolean loadError = false;
    /**
     * Time of the last back press that showed the exit hint; starts at 0, so the first such press
     * always shows the hint.
     */
    private long now = 0;
    /**
     * Customer id of the logged-in user, set by loginSuccess and sameDepartmentUserInfo. It is
     * read by queryCustomer's permission filter and passed on by openWindow, and stays empty until
     * one of the setters runs.
     */
    private String _customid = "";
    /**
     * The outermost activity in the parent chain, recomputed before each update check so update
     * dialogs attach to it.
     */
    Activity activity;
    /**
     * The most recent permission-rationale dialog, kept so onDestroy can dismiss it.
     */
    public AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up the WebView and progress layout by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        initView();
        // Runs after initView so that a rationale dialog or denial Snackbar has a live view to
        // attach to.
        checkWritePermission();
    }
    private void checkWritePermission(){
        // If storage permission is already granted this calls checkVersion at once; otherwise it
        // requests it, showing showWriteExternal first when the system asks for a rationale.
        MainActivityPermissionsDispatcher.checkVersionWithCheck(this);
    }
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void checkVersion(){
        // Climbs getParent until it is null, so an embedded activity hands its top-level host to
        // the network call and the update helper.
        activity = this;
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        // The Subscriber gets its result through onNext; onCompleted does nothing.
        RetrofitUtil.getInstance(activity).checkVersion(new Subscriber<ResultData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // A failed check is only logged; the app carries on with no retry and no message
                // to the user.
                Log.e("TAG", throwable.toString());
            }

            @Override
            public void onNext(ResultData data) {
                // Acts only when the server marks the response ok. A positive compareVersion means
                // the server version is newer. For example, server "1.10.0" against local "1.9.2"
                // is equal at the first segment, then 10 - 9 = 1 > 0 at the second, so the update
                // starts.
                if (data.ok){
                    String localVersionName = getAppInfo();
                    if(compareVersion(data.data.aVersionNo, localVersionName)>0){
                        // Passes the download URL, target directory, the server's aIsUpdate flag,
                        // the host activity and the release notes to the update helper.
                        UpdateUtils.getInstance(context).update(data.data.aDownloadUrl,destFileDir,data.data.aIsUpdate,activity,data.data.aVersionContent);
                    }
                }
            }
        });
    }

    /**
     * Reached from the page's update(url) through the permissions helper, so the download runs
     * only once storage permission is granted.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void jsUpdate(String url){
        // Same parent-chain walk as checkVersion, so the download UI attaches to the outermost
        // activity.
        activity = this;
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        // Uses the three-argument form of update, which passes no aIsUpdate flag and no release
        // notes.
        UpdateUtils.getInstance(activity).update(url,destFileDir,activity);
    }

    //按数字逐段比较版本号, 如 1.10.0 比 1.9.2 新
    private static int compareVersion(String version1, String version2) {
        // split takes a regex, so the dot is escaped to split on a literal dot.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // A version with fewer segments is padded with 0, so "1.2" and "1.2.0" compare equal.
            // A non-numeric segment such as "2b" makes parseInt throw NumberFormatException.
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                // Returns the difference of the first unequal segments, so callers test only the
                // sign. For example, "2.0" against "1.9" returns 2 - 1 = 1.
                return part1 - part2;
            }
        }
        return 0;
    }

    /**
     * Returns this package's versionName, or null if the PackageManager lookup throws.
     */
    private String getAppInfo() {
        String s = null;
        try {
            String pkName = getPackageName();
            String versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
            // The empty-string concatenation turns a null versionName into the four-letter string
            // "null" rather than a null reference.
            s= "" + versionName;
        } catch (Exception e) {
        }
        return s;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Runs only after READ_CALL_LOG is granted, through getCallRecords on the page. Reading the
     * log is done on the pool thread. On the main thread, duplicate entries are then merged with a
     * per-contact call count. The page gets a first-seen list and a copy sorted by count.
     */
    @NeedsPermission(Manifest.permission.READ_CALL_LOG)
    public void getPhonePermission() {
        //查询通话记录
        MyThreadPoolExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // getCallRecords on Phone reads from the system call log, so it is kept off the
                // main thread.
                final List<UserEntity>userEntityList=myPhone.getCallRecords();
                // Grouping, sorting and the WebView calls happen on the main thread because
                // loadUrl must run there.
                handler_ui.post(new Runnable() {
                    @Override
                    public void run() {
                        String callList="";
                        String usualCall="";
                        if (userEntityList!=null && userEntityList.size()>0){
                            //对其进行排序分组传到前端
                            List<UserEntity>usercallList=new ArrayList<>();

                            //callListList:通话记录去重后的数据
                            List<UserEntity>callListList=new ArrayList<>();
                            // Merging is quadratic: each record is compared with every unique
                            // entry kept so far. Records A, B, A, C, A give [A(3), B(1), C(1)],
                            // with the count held on the first A object.
                            for (int i=0;i<userEntityList.size();i++){
                                UserEntity user=userEntityList.get(i);
                                // The first record always starts the unique list; the else branch
                                // covers it because there is nothing to compare against yet.
                                if(i!=0){
                                    //先定义一个布尔值判断user是否在callListList里，
                                    boolean flag=false;
                                    for (int j = 0; j <callListList.size() ; j++) {
                                        // Sameness is decided by UserEntity.equals, so what counts
                                        // as a repeat call depends on that class.
                                        flag=user.equals(callListList.get(j));
                                        if (flag){
                                            callListList.get(j).count++;
                                            break;
                                        }
                                    }
                                    //如果user不在callListList里，就加入callListList
                                    if(!flag){
                                        // The count is reset to 1 for each new unique entry, so a
                                        // value already on the object does not carry over.
                                        user.count = 1;
                                        callListList.add(user);
                                    }
                                }
                                else{
                                    user.count = 1;
                                    callListList.add(user);
                                }
                            }
                            // A separate list is sorted so that callListList keeps its first-seen
                            // order while both lists share the same objects and counts.
                            usercallList.addAll(callListList);
                            Collections.sort(usercallList, new Comparator<UserEntity>() {

                                @Override
                                public int compare(UserEntity lhs, UserEntity rhs) {
                                    // Orders by count, highest first. Collections.sort is stable,
                                    // so contacts with equal counts keep their first-seen order.
                                    if(rhs.count > lhs.count) {
                                        return 1;
                                    } else  if(rhs.count < lhs.count) {
                                        return -1;
                                    }
                                    return 0;
                                }
                            });

                            // When the log is null or empty both strings stay empty, and the page
                            // receives setCallList() and setUsualCall() with no argument.
                            callList= new Gson().toJson(callListList);
                            usualCall= new Gson().toJson(usercallList);
                        }
                        //调用前台方法，把返回值传出去

                        Log.e("TAG","callList"+callList);
                        Log.e("TAG","usualCall"+usualCall);
                        // Each call runs a JavaScript function in the loaded page with the JSON
                        // array inlined as its argument.
                        webView.loadUrl("javascript:setCallList("+callList+")");
                        webView.loadUrl("javascript:setUsualCall("+usualCall+")");
                    }
                });


            }
        });
    }
    /**
     * Reached from the page's callUp through the permissions helper. ACTION_CALL places the call
     * directly with no dialer confirmation, which is why CALL_PHONE is required.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    public void callphone(String phone) {
        Log.e("TAG","dial phone");
        // Checks the grant again just before the call; if it is not granted, only a Snackbar is
        // shown and no intent is sent.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            Snackbar.make(webView, "请先打开权限", Snackbar.LENGTH_SHORT).show();
        }else{
            // The number is appended to the tel: URI unmodified.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
            startActivity(intent);
        }
    }

    private void initView() {
        // Phone receives the activity context set in onCreate; it is used later to read the call
        // log.
        myPhone = new Phone(context);
        webView = findViewById(R.id.webview);
        progress_layout = findViewById(R.id.progress_layout);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled or the page cannot call the client bridge or receive the
        // javascript: callbacks.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //支持html5的离线缓存
        webSettings.setDatabaseEnabled(true);
        // The cache directory is private to the app, under its own data directory.
        String appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir);
        webSettings.setAppCacheEnabled(true);
        //开启网页本地缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 设置允许访问文件数据
        webSettings.setAllowFileAccess(true);

        webView.setWebChromeClient(new MyWebChromeClient(loadError,webView,this,progress_layout));
        webView.setWebViewClient(new MyWebViewClient(loadError));
        // Exposes the annotated methods of MyJavaScript to the page as the global object "client".
        webView.addJavascriptInterface(new MyJavaScript(), "client");
        // The start page is loaded from the app's bundled assets, not from the server.
        webView.loadUrl("file:///android_asset/ROOT_BEST/pages/index.html");

        progress_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the progress overlay hides it without waiting for the page to finish.
                progress_layout.setVisibility(View.GONE);
            }
        });
        //打开服务监听来电状态
        Intent intent=new Intent(this, IncomingCallService.class);
        // The call-listening service is started on every onCreate.
        startService(intent);
    }

    /**
     * Shown when the system asks for a rationale before CALL_PHONE is requested again; the user's
     * choice decides whether the request continues.
     */
    @OnShowRationale(Manifest.permission.CALL_PHONE)
    void showRationaleForRecord(PermissionRequest request) {
        showDialog(request,"应用将要申请通话记录权限");
    }
    /**
     * Shown when the system asks for a rationale before storage permission is requested again.
     */
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showWriteExternal(PermissionRequest request) {
        showDialog(request,"应用将要申请存储权限");
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must choose.
     * The positive button resumes the permission request; the negative button cancels it, which
     * leads to the matching OnPermissionDenied method where one exists. Each call overwrites
     * alertDialog with the new dialog.
     */
    void showDialog(final PermissionRequest request,String message){
        alertDialog=new AlertDialog
                .Builder(this)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("不给", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    /**
     * Runs when READ_CALL_LOG is refused; the page then receives no call-log callbacks.
     */
    @OnPermissionDenied(Manifest.permission.READ_CALL_LOG)
    void showRecordDenied(){
        showPermissDenied("拒绝通话记录权限将无法获取通话");
    }
    /**
     * Runs when storage is refused; the version check and updates are skipped.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showWriteDenied(){
        showPermissDenied("拒绝存储将部分功能无效");
    }

    void showPermissDenied(String message){
        Snackbar.make(webView,message, Snackbar.LENGTH_SHORT).show();
    }
    /**
     * Both buttons only close the dialog; nothing is requested or opened.
     */
    void showNeverAskAgain(String message) {
        new AlertDialog
                .Builder(this)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(message)
                .show();

    }
    /**
     * 动态权限申请
     *
     */

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to the permissions helper, which resumes the guarded method on a grant
        // or calls the denied handler. Without this forwarding, WithCheck requests would never
        // finish.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    //自定义javascript 供前台js调用
    class MyJavaScript {

        /**
         * Called by the page's JavaScript on a WebView background thread rather than the main
         * thread. Methods that touch the WebView therefore post their work to handler_ui or
         * webView.
         */
        @JavascriptInterface
        public void logout() {
            // Makes the back key require a double press to exit; nothing in this class resets it.
            logout = true;
        }

        @JavascriptInterface
        public void open(String url) {
            // startload posts to the WebView, so calling it from the bridge thread is fine.
            startload(url);
        }

        /**
         * The skin name is stored under "skin" in the "wwt" preferences. startload appends it to
         * each later server URL unless it equals "default".
         */
        @JavascriptInterface
        public void setSkin(String param) {
            Log.e("setSkin", "css:" + param);
            SharedPreferences sp = context.getSharedPreferences("wwt", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("skin", param);
            // commit writes synchronously, so a startload that follows sees the new value.
            editor.commit();
        }
        //查询 最顶级的单位(本单位)

        @JavascriptInterface
        public void querySuperOrgList(){
            // Finds the top-level units: rows with parentdepid 0, deptype 1 and delflag 0. The
            // page's setdeplist renders the result.
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {

                    String  sql = "select * from T_DEPRTMENT where delflag = 0 and parentdepid = 0 and deptype = 1";
                    // Every query in this class uses the database opened by DepartmentDao's
                    // helper, which also holds the customer and role tables.
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntityList.add(departmentEntity);
                    }
                    // The cursor is closed before posting; the posted Runnable only sees the
                    // finished list.
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        public void run() {
                            String  json = "";
                            // The list is never null here; an empty result sends an empty string,
                            // so the page gets setdeplist() with no argument.
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                            }
                            Log.e("根据当前机构查询上级机构",json);
                            webView.loadUrl("javascript:setdeplist(" + json + ")");
                        }
                    });
                }
            });
        }
        @JavascriptInterface
        public void update(String url){
            // Goes through the permissions helper so jsUpdate runs only once storage permission is
            // granted.
            MainActivityPermissionsDispatcher.jsUpdateWithCheck(MainActivity.this,url);
        }

        @JavascriptInterface
        public String getAppVersionInfo(){
            // Returned to the page synchronously; JavaScript receives null if the package lookup
            // failed.
            return getAppInfo();
        }
        @JavascriptInterface         //参数组织机构的id
        public void querySuperOrgListWithOrganization(final String param){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    // sqlEscapeString wraps the id in single quotes and doubles any quote inside
                    // it. String.valueOf turns a null argument into the text "null", which is then
                    // quoted.
                    String  sql = "select * from T_DEPRTMENT where depid=(select parentdepid from T_DEPRTMENT where depid="+DatabaseUtils.sqlEscapeString(String.valueOf(param))+")  and deptype=1 and delflag=0";
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        public void run() {
                            String  json = "";
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                            }
                            Log.e("根据当前机构查询上级机构",json);
                            webView.loadUrl("javascript:setParentOra(" + json + ")");
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void getCallRecords(){
            // READ_CALL_LOG is checked or requested first; getPhonePermission then sends
            // setCallList and setUsualCall.
            MainActivityPermissionsDispatcher.getPhonePermissionWithCheck(MainActivity.this);
        }
        @JavascriptInterface
        public void callUp(String phone){
            // CALL_PHONE is checked or requested first; the number then reaches callphone.
            MainActivityPermissionsDispatcher.callphoneWithCheck(MainActivity.this,phone);
        }

        @JavascriptInterface
        public void sameDepartmentUserInfo(String  sPageSize,String sPageIndex){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    int pagesize = Integer.valueOf(sPageSize);
                    int pageIndex = Integer.valueOf(sPageIndex);
                    /* 获取登录用户的 customid */
                    LoginUserEntity loginUserEntity = LoginUserDao.getInstance(context).queryLogin();
                    // Overwrites _customid with the stored login's id, so queryCustomer and
                    // openWindow use the same value afterwards.
                    _customid = loginUserEntity.customerId;
                    /* 查询全部 人员 自己 所在的单位（本单位）*/
                    String sql =
                                    "select distinct r.position,c.customerid,c.telephone,c.username,c.pysim,d.depshortname,r.isleader,r.position,d.depname,d.isend from T_CUSTOMER c left join T_DEP_CUSTOMER_REF r on r.userid=c.customerid and c.delflag = r.delflag left join T_DEPRTMENT d on d.depid=r.depid and d.delflag=r.delflag  where r.issubdepid=0 and r.delflag=0 and r.depid in (select  r1.depid from T_DEP_CUSTOMER_REF r1 where r1.userid="+DatabaseUtils.sqlEscapeString(String.valueOf(_customid))+" and r1.issubdepid=0 and r1.delflag=0 ) order by r.isleader,cast(r.displaysort as int),c.pysim limit "+pagesize*pageIndex+","+pagesize;
                    // Includes only non-deleted memberships where issubdepid is 0, in any
                    // department where the logged-in user also has such a membership. Results are
                    // ordered by isleader, then displaysort cast to int so "10" sorts after "9",
                    // then pysim. The page index is zero-based: size 20 and index 2 give "limit
                    // 40,20", rows 41 to 60.
                    Log.e("TAG", sql);
                    Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentResultEntity> departmentResultEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentResultEntity departmentResultEntity = new DepartmentResultEntity();
                        // Position is read by index 0, the first column of the select list, rather
                        // than by name.
                        departmentResultEntity.position = cursor.getString(0);
                        departmentResultEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentResultEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentResultEntity.isend = cursor.getString(cursor.getColumnIndex("isend"));
                        departmentResultEntity.pysim = cursor.getString(cursor.getColumnIndex("pysim"));
                        departmentResultEntity.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                        departmentResultEntity.customerid = cursor.getString(cursor.getColumnIndex("customerid"));
                        departmentResultEntity.isleader = cursor.getString(cursor.getColumnIndex("isleader"));
                        departmentResultEntity.username = cursor.getString(cursor.getColumnIndex("username"));
                        departmentResultEntityList.add(departmentResultEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        public void run() {
                            String  json = "";
                            if (departmentResultEntityList != null && departmentResultEntityList.size() > 0){
                                json = new Gson().toJson(departmentResultEntityList);
                            }
                            Log.e("本部门", json);
                            // The page's setSameDept receives the page of rows; an empty page
                            // sends no argument.
                            webView.loadUrl("javascript:setSameDept(" + json + ")");
                        }
                    });


                }
            });
        }

        @JavascriptInterface
        public void loginSuccess(final String phone, final String comId, final String customerId) {
            // Set on the calling thread before the database work starts, so queries issued
            // straight after login already use the new id.
            _customid = customerId;
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    /* 向数据库 t_loginuser 中 插入一条数据 phone,comId,customerId */

                    /* 通过数据库中的手机号和登录界面输入的手机号来判断 登录的是不是同一帐号*/
                    LoginUserEntity loginUserEntity = LoginUserDao.getInstance(context).queryLogin();
                    LoginUserEntity user = new LoginUserEntity();
                    user.phone = phone;
                    user.comId = comId;
                    user.customerId = customerId;

                    if (loginUserEntity != null) { /* 不是第一次登录 */
                        if (!loginUserEntity.phone.equals(phone)) { /* 登录的不是相同帐号*/
                            LoginUserDao.getInstance(context).del();/* 全部删除*/
                            /* 清空 各个数据库 表 */
                            MyJavaScript.this.clear();
                            // Each per-table update time is set to the same fixed early timestamp.
                            user.departmentUpdateTime = "1990-01-01 00:00:00";
                            user.leaderUpdateTime = "1990-01-01 00:00:00";
                            user.roleRefUpdateTime = "1990-01-01 00:00:00";
                            user.userUpdateTime = "1990-01-01 00:00:00";
                            user.roleUpdateTime = "1990-01-01 00:00:00";
                            LoginUserDao.getInstance(context).add(user);
                        }
                    } else {/* 第一次登录 */
                        // First-login path: the same fixed early timestamps as the account-switch
                        // path.
                        user.departmentUpdateTime = "1990-01-01 00:00:00";
                        user.leaderUpdateTime = "1990-01-01 00:00:00";
                        user.roleRefUpdateTime = "1990-01-01 00:00:00";
                        user.userUpdateTime = "1990-01-01 00:00:00";
                        user.roleUpdateTime = "1990-01-01 00:00:00";
                        LoginUserDao.getInstance(context).add(user);
                    }

                    // Starts UpdatePhoneService after every login, whichever path was taken. The
                    // Runnable is posted from the pool thread, so it runs only after the login row
                    // has been written.
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("loginSuccess","开始登录");
                            /* 启动 服务 从服务器 拉取新数据更新本地数据库*/
                            Intent intent = new Intent(context,UpdatePhoneService.class );
                            context.startService(intent);
                        }
                    });

                }
            });
        }


        /**
         * Not annotated, so the page cannot call it; only loginSuccess uses it. Each table is
         * emptied only when its DAO's queryAll returns a non-empty list. The leader list gates the
         * membership table and the role list gates the permission table. The deletes run one by
         * one with no surrounding transaction.
         */
        public void clear() {
            List<UserEntity> userEntityList = UserDao.getInstance(context).queryAll();
            if (userEntityList != null && userEntityList.size() > 0){
                // "where 1=1" matches every row, so the whole table is emptied.
                String sql = "delete from t_customer where 1=1";
                DepartmentDao.getInstance(context).helper.getWritableDatabase().execSQL(sql);
            }
            List<DepartmentEntity> departmentEntityList = DepartmentDao.getInstance(context).queryAll();
            if (departmentEntityList != null && departmentEntityList.size() > 0){
                String sql = "delete from t_deprtment where 1=1";
                DepartmentDao.getInstance(context).helper.getWritableDatabase().execSQL(sql);
            }
            List<LeaderEntity> leaderEntityList = LeaderDao.getInstance(context).queryAll();
            if (leaderEntityList != null && leaderEntityList.size() > 0){
                String sql = "delete from t_dep_customer_ref where 1=1";
                DepartmentDao.getInstance(context).helper.getWritableDatabase().execSQL(sql);
            }
            List<RoleEntity> roleEntityList = RoleDao.getInstance(context).queryAll();
            if (roleEntityList != null && roleEntityList.size() > 0){
                String sql = "delete from t_customer_role_permission where 1=1";
                RoleDao.getInstance(context).helper.getWritableDatabase().execSQL(sql);
            }
            List<RoleRefEntity> roleRefEntityList = RoleRefDao.getInstance(context).queryAll();
            if (roleRefEntityList != null && roleRefEntityList.size() > 0){
                String sql = "delete from t_customer_role_ref where 1=1";
                RoleRefDao.getInstance(context).helper.getWritableDatabase().execSQL(sql);
            }
        }
        @JavascriptInterface
        public void queryDepartment(final String param){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    // The search text is wrapped in % on both sides before escaping, so "ab"
                    // becomes '%ab%' and matches anywhere in the value. Escaping quotes the text
                    // but does not touch % or _, so those characters in the input still act as
                    // LIKE wildcards.
                    String pattern = DatabaseUtils.sqlEscapeString("%"+param+"%");
                    // Matches any of the short name, full name and two pinyin columns, limited to
                    // undeleted organisations. The reply goes to setdeplist, the same function
                    // used by querySuperOrgList.
                    String  sql = "select * from t_deprtment where (depshortname like "+pattern+" or depname like "+pattern+" or pysim like "+pattern+" or pyfull like "+pattern+") and deptype = '1' and delflag = '0' ";
                    Log.e("部门查询", sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();

                    handler_ui.post(new Runnable() {
                        public void run() {
                            String  json = "";
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                            }
                            Log.e("部门查询", json);
                            webView.loadUrl("javascript:setdeplist(" + json + ")");
                        }
                    });
                }
            });

        }
        @JavascriptInterface
        public void queryCustomer(final String param,final String sPageSize,final String sPageIndex){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    String parms = param.toLowerCase();
                    int pagesize = Integer.valueOf(sPageSize);
                    int pageIndex = Integer.valueOf(sPageIndex);
                    String pattern = DatabaseUtils.sqlEscapeString("%"+parms+"%");
                    // The count subquery keeps a person only if some undeleted permission row
                    // links a role held by _customid, as monitor, to a role held by that person,
                    // as monitored. Until login, _customid is "" and the filter compares against
                    // ''.
                    String sql = "select r.position,r.isleader,d.depname,d.depshortname,c.* from t_customer c left join t_dep_customer_ref r on r.userid = c.customerid and c.delflag = r.delflag left join t_deprtment d on d.depid = r.depid  and d.delflag= r.delflag " +
                            "  where r.issubdepid = 0 and r.delflag=0 and (c.username like "+pattern+" or c.pyfull like "+pattern+" or c.pysim like "+pattern+") and ( " +
                            "select count(1) from t_customer_role_permission ro left join t_customer_role_ref r1 on r1.del_flag = ro.del_flag and ro.monitor_role_id= r1.customer_role_id left join t_customer_role_ref r2 on r2.del_flag = ro.del_flag and  ro.monitored_role_id= r2.customer_role_id where ro.del_flag = 0 and r2.customer_id = c.customerid and r1.customer_id = "+ DatabaseUtils.sqlEscapeString(String.valueOf(_customid)) +" " +
                            ")>0 " +
                            " order by r.isleader,c.pyfull limit "+pageIndex*pagesize+","+pagesize;
                    Log.e("TAG",sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<UserEntity> userEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        UserEntity userEntity = new UserEntity();
                        userEntity.codename = cursor.getString(cursor.getColumnIndex("codename"));
                        userEntity.companyaddress = cursor.getString(cursor.getColumnIndex("companyaddress"));
                        userEntity.companyname = cursor.getString(cursor.getColumnIndex("companyname"));
                        userEntity.customerid = cursor.getString(cursor.getColumnIndex("customerid"));
                        userEntity.pyfull = cursor.getString(cursor.getColumnIndex("pyfull"));
                        userEntity.pysim = cursor.getString(cursor.getColumnIndex("pysim"));
                        // Position comes from index 0 and depname from index 2, which are
                        // r.position and d.depname in the select list. The department name
                        // therefore comes from the department join rather than from any like-named
                        // column in c.*.
                        userEntity.position = cursor.getString(0);
                        userEntity.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                        userEntity.sex = cursor.getString(cursor.getColumnIndex("sex"));
                        userEntity.username = cursor.getString(cursor.getColumnIndex("username"));
                        userEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        userEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        userEntity.isleader = cursor.getString(cursor.getColumnIndex("isleader"));
                        userEntity.depname = cursor.getString(2);
                        userEntityList.add(userEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String  json = "";
                            if (userEntityList != null && userEntityList.size() > 0){
                                json = new Gson().toJson(userEntityList);
                            }
                            Log.e("TAG", json);
                            // The page's setCallCustomer receives the page of people.
                            webView.loadUrl("javascript:setCallCustomer(" + json + ")");
                        }
                    });

                }
            });
        }

        @JavascriptInterface
        public void queryDepListWithCustomer(final String param){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    String parms = param.toLowerCase();
                    String pattern = DatabaseUtils.sqlEscapeString("%"+parms+"%");
                    // The WHERE conditions on a.* and b.delflag drop rows where the left joins
                    // found no match, so the joins behave like inner joins.
                    String  sql = "select distinct c.* from t_deprtment c left join t_dep_customer_ref b on b.depid = c.depid left join t_customer a on a.customerid = b.userid where (a.username like "+pattern+" or a.pysim like "+pattern+" or a.pyfull like "+pattern+") and b.delflag=0 and c.delflag=0";
                    Log.e("TAG", sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentResultEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentResultEntity departmentEntity = new DepartmentResultEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        // Every field is read as a string because DepartmentResultEntity holds
                        // strings, unlike DepartmentEntity.
                        departmentEntity.displayorder = cursor.getString(cursor.getColumnIndex("displayorder"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getString(cursor.getColumnIndex("isend"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String  json = "";
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                            }
                            // The page's setCallUnitWithCustomer receives the departments.
                            webView.loadUrl("javascript:setCallUnitWithCustomer(" + json + ")");
                        }
                    });

                }
            });
        }
        @JavascriptInterface
        public void queryOrgListWithOrganization(final String param){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    String sql = "select t.*,(select count(1) from t_deprtment where parentdepid=t.depid and deptype = '1' and delflag ='0') as depnum " +
                            ",(select count(1) from t_deprtment where parentdepid=t.depid and deptype = '0' and delflag ='0') as departnum " +
                            "from t_deprtment t where deptype = '1' and delflag ='0' and parentdepid = "+DatabaseUtils.sqlEscapeString(String.valueOf(param))+" ";
                    Log.e("TAG", "查询机构下机构"+sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        // The counts are read as strings to match the entity fields.
                        departmentEntity.depnum = cursor.getString(cursor.getColumnIndex("depnum"));
                        departmentEntity.departnum = cursor.getString(cursor.getColumnIndex("departnum"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String  json = "";
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                                Log.e("查询机构下机构", json);
                            }
                            // The page's setOrganizationlist receives the result; an empty result
                            // sends no argument, and the log line runs only when there are rows.
                            webView.loadUrl("javascript:setOrgListById(" + json + ")");
                        }
                    });

                }
            });
        }
        @JavascriptInterface
        public void queryOrganization(final String param){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    String pattern = DatabaseUtils.sqlEscapeString("%"+param+"%");
                    String sql = "select t.*,(select count(1) from t_deprtment where parentdepid=t.depid and deptype = '1' and delflag ='0') as depnum,(select count(1) from t_deprtment where parentdepid=t.depid and deptype = '0' and delflag ='0') as departnum from t_deprtment t where (depshortname like "+pattern+" or depname like "+pattern+" or pysim like "+pattern+" or pyfull like "+pattern+") and deptype = '1' and delflag = '0' ";
                    Log.e("机构查询", sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntity.depnum = cursor.getString(cursor.getColumnIndex("depnum"));
                        departmentEntity.departnum = cursor.getString(cursor.getColumnIndex("departnum"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String  json = "";
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                            }
                            Log.e("机构查询", json);
                            webView.loadUrl("javascript:setOrganizationlist(" + json + ")");
                        }
                    });

                }
            });
        }
        @JavascriptInterface  //查询最高级单位
        public void queryTopOrganization(){
            MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    String  sql = "select t.*,(select count(1) from t_deprtment where parentdepid=t.depid and deptype='1' and delflag='0') as depnum,(select count(1) from t_deprtment where parentdepid=t.depid and deptype = '0' and delflag ='0') as departnum from t_deprtment t where parentdepid = '0' and deptype = '1' and delflag = '0' ";
                    Log.e("机构查询", sql);
                    Cursor cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);
                    List<DepartmentEntity> departmentEntityList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.depid = cursor.getString(cursor.getColumnIndex("depid"));
                        departmentEntity.depname = cursor.getString(cursor.getColumnIndex("depname"));
                        departmentEntity.displayorder = cursor.getInt(cursor.getColumnIndex("displayorder"));
                        departmentEntity.depshortname = cursor.getString(cursor.getColumnIndex("depshortname"));
                        departmentEntity.isend = cursor.getInt(cursor.getColumnIndex("isend"));
                        departmentEntity.parentdepid = cursor.getString(cursor.getColumnIndex("parentdepid"));
                        departmentEntity.depnum = cursor.getString(cursor.getColumnIndex("depnum"));
                        departmentEntity.departnum = cursor.getString(cursor.getColumnIndex("departnum"));
                        departmentEntity.deptype = cursor.getString(cursor.getColumnIndex("deptype"));
                        departmentEntityList.add(departmentEntity);
                    }
                    cursor.close();
                    handler_ui.post(new Runnable() {
                        @Override
                        public void run() {
                            String  json = "";
                            if (departmentEntityList != null && departmentEntityList.size() > 0){
                                json = new Gson().toJson(departmentEntityList);
                            }
                            Log.e("机构查询", json);
                            webView.loadUrl("javascript:setOrganizationlist(" + json + ")");
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void openWindow(final String url) {
            // Posted to the main thread before the activity is started, since the bridge calls
            // this on a background thread.
            handler_ui.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                    // The given url is resolved under the bundled pages folder. The raw url is
                    // also passed as pageType, along with the current _customid.
                    intent.putExtra("url", "file:///android_asset/ROOT_BEST/pages/"+url);
                    intent.putExtra("_customid", _customid);
                    intent.putExtra("pageType", url);
                    // Request code 1001; onActivityResult branches on the result code, not on this
                    // request code.
                    startActivityForResult(intent, 1001);
                }
            });
        }

    }

    /**
     * Static, so callers need no activity reference. It calls the WebView directly, so it must run
     * on the main thread. It dismisses the dialog if one exists, then calls the page's syncFinish.
     */
    public static void sysInit() {
        if (dialog != null) {
            dialog.dismiss();
        }
        Log.e("TAG", "syncFinish");
        webView.loadUrl("javascript:syncFinish()");
    }

    public void startload(final String url) {
        // Posting to the WebView moves the load onto the main thread whatever thread calls
        // startload.
        webView.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp =context.getSharedPreferences("wwt", MODE_PRIVATE);
                String skin = sp.getString("skin", "default");
                // The path is appended to the base address returned by RetrofitUtil.server. For
                // example, skin "blue" turns "a.html" into base+"a.html?skin=blue", and
                // "a.html?x=1" into base+"a.html?x=1&skin=blue".
                String _url = RetrofitUtil.server(context) + url;
                // The default skin adds no parameter. The skin value is appended without URL
                // encoding.
                if (!skin.equals("default")) {
                    if (_url.contains("?")) {
                        _url = _url + "&skin=" + skin;
                    } else {
                        _url = _url + "?skin=" + skin;
                    }
                }
                Log.e("open", _url);
                webView.loadUrl(_url);
            }
        });

    }

    /**
     * Set by the page's logout; checked by onKeyDown.
     */
    public boolean logout = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On pages whose redict_url contains "main" or "index", or after logout, exit needs
            // two presses within 1000 ms. A press at 5000 ms records now, a press at 5600 ms
            // finishes, and a press at 6200 ms shows the hint again.
            if (redict_url.contains("main") || logout || redict_url.contains("index")) {
                if (System.currentTimeMillis() - now > 1000) {
                    Snackbar.make(webView, "连续按俩次退出！", Snackbar.LENGTH_SHORT).show();
                    now = System.currentTimeMillis();
                } else {
                    finish();
                }
            } else {
                // Elsewhere, back walks the WebView history and closes the activity only when no
                // history is left.
                if (webView.canGoBack()) {
                    webView.goBack();// 返回前一个页面
                } else {
                    finish();
                }
            }
            // Back is always consumed here; every other key goes to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the last rationale dialog avoids a leaked window once the activity is gone.
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code SearchActivity sets. 1001 runs the page's backCall, 1002
        // reloads the bundled start page, and any other code, including RESULT_OK and
        // RESULT_CANCELED, does nothing.
        if (resultCode == 1001) {
            webView.loadUrl("javascript:backCall()");
        }
        else  if (resultCode == 1002) {
            webView.loadUrl("file:///android_asset/ROOT_BEST/pages/index.html");
        }
    }
}
