/*
 * Declares the Retrofit endpoints for syncing contacts data, each returning an RxJava 1 Observable
 * that performs the HTTP POST only when subscribed. The five list endpoints take the same paged
 * query of company id, customer id, update time, page size and page index, all sent as URL query
 * strings rather than a form body. Responses are parsed into ResultData, whose data.list carries
 * the rows.
 */
package com.galnedex.contacts.network;

import com.galnedex.contacts.entity.DepartmentEntity;
import com.galnedex.contacts.entity.LeaderEntity;
import com.galnedex.contacts.entity.ResultData;
import com.galnedex.contacts.entity.RoleEntity;
import com.galnedex.contacts.entity.RoleRefEntity;
import com.galnedex.contacts.entity.UserEntity;

import java.util.List;

import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Paths begin with a slash, so Retrofit resolves them against the host root and drops any path
 * segment in the base URL. Page size and index are Strings, so callers format the numbers
 * themselves, e.g. "100" and "1". Where the return type names the entity, as in
 * ResultData<List<UserEntity>>, Gson builds entity objects; the raw ResultData of
 * querySameDepCusList leaves the element type unknown, so Gson fills data.list with generic maps
 * and lists.
 */
public interface ApiService {

    /**
     * 客户列表
     */
    @POST("/ADRL/wap/c/queryCusList")
    Observable<ResultData<List<UserEntity>>> queryCusList(@Query("comId") String comId,
                                                          @Query("customerId") String customerId,
                                                          @Query("uTime") String updateTime,
                                                          @Query("pagesize") String pageSize,
                                                          @Query("pageindex") String pageIndex);
    /**
     * 客户部门对应关系
     */
    @POST("/ADRL/wap/c/queryDepCusRefList")
    Observable<ResultData<List<LeaderEntity>>> queryDepCusRefList(@Query("comId") String comId,
                                                                  @Query("customerId") String customerId,
                                                                  @Query("uTime") String updateTime,
                                                                  @Query("pagesize") String pageSize,
                                                                  @Query("pageindex") String pageIndex);
    /**
     * 部门列表
     */
    @POST("/ADRL/wap/c/queryDepList")
    Observable<ResultData<List<DepartmentEntity>>> queryDepList(@Query("comId") String comId,
                                                                @Query("customerId") String customerId,
                                                                @Query("uTime") String updateTime,
                                                                @Query("pagesize") String pageSize,
                                                                @Query("pageindex") String pageIndex);
    /**
     * 客户角色权限列表
     */
    @POST("/ADRL/wap/c/queryRole")
    Observable<ResultData<List<RoleEntity>>> queryRole(@Query("comId") String comId,
                                                        @Query("customerId") String customerId,
                                                        @Query("uTime") String updateTime,
                                                        @Query("pagesize") String pageSize,
                                                        @Query("pageindex") String pageIndex);
    /**
     * 客户角色对应关系列表
     */
    @POST("/ADRL/wap/c/queryRoleRef")
    Observable<ResultData<List<RoleRefEntity>>> queryRoleRef(@Query("comId") String comId,
                                                            @Query("customerId") String customerId,
                                                            @Query("uTime") String updateTime,
                                                            @Query("pagesize") String pageSize,
                                                            @Query("pageindex") String pageIndex);

    /**
     * 联系人预览
     */
    @POST("/ADRL/wap/c/querySameDepCusList")
    Observable<ResultData> querySameDepCusList(@Query("comId") String comId,
                                              @Query("customerId") String customerId,
                                              @Query("uTime") String updateTime,
                                              @Query("pagesize") String pageSize,
                                              @Query("pageindex") String pageIndex);

    /**
     * Takes no parameters; with the raw ResultData type the version fields aIsUpdate,
     * aDownloadUrl, aVersionNo and aVersionContent of MyObject are still typed, but list comes
     * back as generic Gson objects.
     */
    @POST("/ADRL/wap/m/checkVersion.do")
    Observable<ResultData> checkVersion();
}
