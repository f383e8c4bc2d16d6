/*
 * Builds one Retrofit client whose base URL is the server address stored under "server" in the
 * "wwt" preferences. Each ApiService call is wrapped so it runs on an IO thread and reports on the
 * main thread. The address is read once, when the first getInstance builds the singleton, so a
 * later change to the preference does not reach the client already built; server() itself reads
 * the current value on every call. Each query method passes its company, user, time and paging
 * arguments through unchanged and hands the caller's Subscriber the parsed ResultData.
 */
package com.galnedex.contacts.network;

import android.content.Context;

import com.galnedex.contacts.entity.DepartmentEntity;
import com.galnedex.contacts.entity.LeaderEntity;
import com.galnedex.contacts.entity.ResultData;
import com.galnedex.contacts.entity.RoleEntity;
import com.galnedex.contacts.entity.RoleRefEntity;
import com.galnedex.contacts.entity.UserEntity;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 网络请求: 服务器地址取自 "wwt" 配置的 "server"
 */
public class RetrofitUtil {

    /**
     * Returned by server() whenever the "server" preference has never been written.
     */
    public static final String DEFAULT_SERVER = "http://203.0.113.10:8089";

    private static volatile RetrofitUtil retrofitUtil = null;
    private ApiService apiService;

    private RetrofitUtil(Context context) {
        // A "/" is appended so endpoint paths resolve under the server root. The same address plus
        // "/" is the prefix MyWebViewClient keeps inside the WebView.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(server(context) + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    public static String server(Context context) {
        return context.getSharedPreferences("wwt", Context.MODE_PRIVATE).getString("server", DEFAULT_SERVER);
    }

    /**
     * Double-checked locking on the volatile field: only the first call enters the lock and builds
     * the client, and later calls return it without locking.
     */
    public static RetrofitUtil getInstance(Context context) {
        if (retrofitUtil == null) {
            synchronized (RetrofitUtil.class) {
                if (retrofitUtil == null) {
                    retrofitUtil = new RetrofitUtil(context.getApplicationContext());
                }
            }
        }
        return retrofitUtil;
    }

    /**
     * subscribeOn(Schedulers.io()) keeps the request off the main thread. observeOn delivers
     * onNext, onError and onCompleted on the main thread, so subscribers may touch views.
     */
    private <T> void toSubscribe(Observable<T> observable, Subscriber<T> subscriber) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void checkVersion(Subscriber<ResultData> subscriber) {
        toSubscribe(apiService.checkVersion(), subscriber);
    }

    public void queryCusList(String comId, String customerId, String uTime, String pagesize, String pageindex,
                             Subscriber<ResultData<List<UserEntity>>> subscriber) {
        toSubscribe(apiService.queryCusList(comId, customerId, uTime, pagesize, pageindex), subscriber);
    }

    public void queryDepCusRefList(String comId, String customerId, String uTime, String pagesize, String pageindex,
                                   Subscriber<ResultData<List<LeaderEntity>>> subscriber) {
        toSubscribe(apiService.queryDepCusRefList(comId, customerId, uTime, pagesize, pageindex), subscriber);
    }

    public void queryDepList(String comId, String customerId, String uTime, String pagesize, String pageindex,
                             Subscriber<ResultData<List<DepartmentEntity>>> subscriber) {
        toSubscribe(apiService.queryDepList(comId, customerId, uTime, pagesize, pageindex), subscriber);
    }

    public void queryRole(String comId, String customerId, String uTime, String pagesize, String pageindex,
                          Subscriber<ResultData<List<RoleEntity>>> subscriber) {
        toSubscribe(apiService.queryRole(comId, customerId, uTime, pagesize, pageindex), subscriber);
    }

    public void queryRoleRef(String comId, String customerId, String uTime, String pagesize, String pageindex,
                             Subscriber<ResultData<List<RoleRefEntity>>> subscriber) {
        toSubscribe(apiService.queryRoleRef(comId, customerId, uTime, pagesize, pageindex), subscriber);
    }
}
