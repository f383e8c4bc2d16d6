/*
 * Copies the logged-in user's contact data from the server into the local database as a fixed
 * chain of steps. onHandleIntent loads the login record and starts the customer step. Each step's
 * network callback stores one page, saves the new update time, then sends its step number to
 * handler. handleMessage then requests the next page of that step or starts the next one:
 * customers, department-customer links, roles, role links, departments. After the single
 * department request succeeds, MainActivity.sysInit is posted to handler_ui. Page counters and
 * retryCount are instance fields shared by the whole chain.
 */
package com.galnedex.contacts.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.dao.LeaderDao;
import com.galnedex.contacts.dao.LoginUserDao;
import com.galnedex.contacts.dao.RoleDao;
import com.galnedex.contacts.dao.RoleRefDao;
import com.galnedex.contacts.dao.UserDao;
import com.galnedex.contacts.entity.DepartmentEntity;
import com.galnedex.contacts.entity.LeaderEntity;
import com.galnedex.contacts.entity.LoginUserEntity;
import com.galnedex.contacts.entity.ResultData;
import com.galnedex.contacts.entity.RoleEntity;
import com.galnedex.contacts.entity.RoleRefEntity;
import com.galnedex.contacts.entity.UserEntity;
import com.galnedex.contacts.network.RetrofitUtil;

import java.util.List;

import rx.Subscriber;

public class UpdatePhoneService extends IntentService {

  /**
   * Each size field is both the page size sent with the next request and, after a reply, the
   * number of rows that page returned; starting at 100 makes the first request ask for a full
   * page.
   */
  private int queryCusListSize = 100;
  private int queryCusListPageIndex = 1;

  private int queryDepCusRefListSize = 100;
  private int queryDepCusRefListPageIndex = 1;

  private int queryRolePageSize = 100;
  private int queryRolePageIndex = 1;

  private int queryRoleRefPageSize = 100;
  private int queryRoleRefPageIndex = 1;

  /**
   * A page with fewer rows than this ends its step. For example, 250 customers arrive as pages of
   * 100, 100 and 50, and the 50 moves the chain on; exactly 200 needs a third, empty page.
   */
  private int pageSize = 100;

  /**
   * One budget for the whole run, not per step: after three failed requests in any steps, further
   * errors stop the chain.
   */
  private int retryCount = 3;

  private String sync_time = null;
  /**
   * Read once in onHandleIntent. The callbacks save new times through a separate local copy, so
   * this field keeps its loaded times: every page of a run sends the same since-time and takes the
   * same first-sync branch.
   */
  private  LoginUserEntity loginUserEntity = null;

  public UpdatePhoneService() {
    super("UpdatePhoneService");
  }

  /**
   * Both handlers are built when the service object is constructed, which Android does on the main
   * thread, so their messages and posts run on the main looper and not on the IntentService
   * worker.
   */
  private Handler handler_ui = new Handler();

  private Handler handler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // msg.what is the step: 0 customers, 1 department-customer links, 2 roles, 3 role links. A
      // failed step leaves its size field unchanged, so when retry sends the same number, this
      // check repeats the failed request.
      switch (msg.what){
        case 0:
          /**
           * 查询到的记录集合 < 分页数量则 进入下一环节
           */
          if(queryCusListSize < pageSize) {
            Log.e("TAG","开始同步部门用户关系");
            queryDepCusRefList();
          }else{
            queryCusList();
          }
          break;
        case 1:
          if(queryDepCusRefListSize < pageSize) {
            queryRole();
          }else{
            queryDepCusRefList();
          }
          break;
        case 2:
          if(queryRolePageSize < pageSize){
            queryRoleRef();
          }else{
            queryRole();
          }
          break;
        case 3:
          if(queryRoleRefPageSize < pageSize){
            queryDepList();
          }else{
            queryRoleRef();
          }
          break;
      }
    }
  };

  //请求失败后隔 3 秒重发当前环节, 本次同步最多重发 3 次
  private void retry(int step) {
    // Post-decrement: starting at 3 the test passes at 3, 2 and 1, so three retries are scheduled
    // and the fourth failure is dropped.
    if (retryCount-- > 0) handler.sendEmptyMessageDelayed(step, 3000);
  }

  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    Log.e("UpdatePhoneService", Thread.currentThread().getName());

    loginUserEntity = LoginUserDao.getInstance(this.getApplicationContext()).queryLogin();

    // This only starts the chain; network callbacks and handler messages drive the remaining steps
    // after this method returns.
    queryCusList();

  }

  /**
   * 同步人员
   */

  private void queryCusList(){
    // Sends the since-time read at start, plus the current page size and page index as strings.
    RetrofitUtil.getInstance(this.getApplicationContext()).queryCusList(loginUserEntity.comId,loginUserEntity.customerId,loginUserEntity.userUpdateTime,queryCusListSize+"",queryCusListPageIndex+"",new Subscriber<ResultData<List<UserEntity>>>() {
      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        Log.e("TAG","同步人员失败:"+e);
        retry(0);
      }

      @Override
      public void onNext(ResultData<List<UserEntity>> result) {
        // A reply that is not "success", or that has null data, ends the chain here with no retry
        // and no message.
        if(result.type.equals("success")) {
          if(result.data != null) {
            List<UserEntity> userEntityList = result.data.list;
            // When the stored time equals this fixed value, the whole page is inserted with addAll
            // and no per-row check; any other time upserts each row.
            if (loginUserEntity.userUpdateTime.equals("1990-01-01 00:00:00")) {
              UserDao.getInstance(getApplicationContext()).addAll(userEntityList);
            } else {
              for (UserEntity userEntity : userEntityList) {
                // Each row is updated if its customerid already exists, and added otherwise; the
                // count query reads through DepartmentDao's helper database.
                String sql = "select count(1) as num from t_customer where customerid = ?";
                Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql,
                        new String[]{String.valueOf(userEntity.customerid)});
                int count = 0;
                // count(1) yields a single row, so the loop reads one value; count stays 0 only if
                // no row comes back.
                while (cursor.moveToNext()) {
                  count = cursor.getInt(0);
                }
                if (count > 0) {
                  UserDao.getInstance(getApplicationContext()).update(userEntity);
                } else {
                  UserDao.getInstance(getApplicationContext()).add(userEntity);
                }
                cursor.close();
              }
            }
            // Saved for the next sync only; this local copy shadows the field, which keeps the
            // time this run sent.
            LoginUserEntity loginUserEntity = LoginUserDao.getInstance(getApplicationContext()).queryLogin();
            loginUserEntity.userUpdateTime = result.data.updateTime;
            LoginUserDao.getInstance(getApplicationContext()).update(loginUserEntity);
            // Keeps the returned row count for handleMessage: 100 leads to page 2 with size 100,
            // while 37 starts the department-customer step.
            queryCusListSize = userEntityList.size();
            queryCusListPageIndex++;
            handler.sendEmptyMessage(0);
          }
        }
      }
    });
  }

  /**
   * 同步权限表
   */

  private void queryRole(){
    RetrofitUtil.getInstance(this.getApplicationContext()).queryRole(loginUserEntity.comId,loginUserEntity.customerId, loginUserEntity.roleUpdateTime,""+queryRolePageSize,""+queryRolePageIndex, new Subscriber<ResultData<List<RoleEntity>>>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        retry(2);
      }

      @Override
      public void onNext(ResultData<List<RoleEntity>> data) {
          if(data.type.equals("success")) {
            if(data.data != null) {
              List<RoleEntity> roleEntityList = data.data.list;
              if (loginUserEntity.roleUpdateTime.equals("1990-01-01 00:00:00")) {
                RoleDao.getInstance(getApplicationContext()).addAll(roleEntityList);
              } else {
                for (RoleEntity roleEntity : roleEntityList) {
                  // Roles are matched by permission_id in t_customer_role_permission before update
                  // or add.
                  String sql = "select count(1) from t_customer_role_permission where permission_id = ?";
                  Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql,
                          new String[]{String.valueOf(roleEntity.permission_id)});
                  int count = 0;
                  while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                  }
                  if (count > 0) {
                    RoleDao.getInstance(getApplicationContext()).update(roleEntity);
                  } else {
                    RoleDao.getInstance(getApplicationContext()).add(roleEntity);
                  }
                  cursor.close();
                }
              }
              LoginUserEntity loginUserEntity = LoginUserDao.getInstance(getApplicationContext()).queryLogin();
              loginUserEntity.roleUpdateTime = data.data.updateTime;
              LoginUserDao.getInstance(getApplicationContext()).update(loginUserEntity);
              Log.e("TAG", "同步角色成功");
              queryRolePageSize = roleEntityList.size();
              queryRolePageIndex++;
              handler.sendEmptyMessage(2);
            }
        }
      }
    });
  }

  /**
   * 查询权限用户关系表
   */

  private void queryRoleRef(){
    RetrofitUtil.getInstance(this.getApplicationContext()).queryRoleRef(loginUserEntity.comId,loginUserEntity.customerId,loginUserEntity.roleRefUpdateTime,""+queryRoleRefPageSize,""+queryRoleRefPageIndex, new Subscriber<ResultData<List<RoleRefEntity>>>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        retry(3);
      }

      @Override
      public void onNext(ResultData<List<RoleRefEntity>> data) {
        if(data.type.equals("success")) {
          if(data.data != null) {
            List<RoleRefEntity> roleRefEntityList = data.data.list;
            if (loginUserEntity.roleRefUpdateTime.equals("1990-01-01 00:00:00")) {
              RoleRefDao.getInstance(getApplicationContext()).addAll(roleRefEntityList);
            } else {
              for (RoleRefEntity roleRefEntity : roleRefEntityList) {
                // Role links are matched by id in t_customer_role_ref before update or add.
                String sql = "select count(1) from t_customer_role_ref where id = ?";
                Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql,
                        new String[]{String.valueOf(roleRefEntity.id)});
                int count = 0;
                while (cursor.moveToNext()) {
                  count = cursor.getInt(0);
                }
                if (count > 0) {
                  RoleRefDao.getInstance(getApplicationContext()).update(roleRefEntity);
                } else {
                  RoleRefDao.getInstance(getApplicationContext()).add(roleRefEntity);
                }
                cursor.close();
              }
            }
            LoginUserEntity loginUserEntity = LoginUserDao.getInstance(getApplicationContext()).queryLogin();
            loginUserEntity.roleRefUpdateTime = data.data.updateTime;
            LoginUserDao.getInstance(getApplicationContext()).update(loginUserEntity);
            queryRoleRefPageSize = roleRefEntityList.size();
            queryRoleRefPageIndex++;
            handler.sendEmptyMessage(3);
          }
        }
      }
    });
  }

  /**
   * 查询部门表
   */
  private void queryDepList(){
    // A single request for page 1 with page size 1000; this step has no paging counter and sends
    // no step message, so it ends the chain.
    RetrofitUtil.getInstance(this.getApplicationContext()).queryDepList(loginUserEntity.comId,loginUserEntity.customerId,loginUserEntity.departmentUpdateTime,"1000","1", new Subscriber<ResultData<List<DepartmentEntity>>>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        Log.e("TAG","queryDepList"+e);
        //权限用户关系已同步完, 消息 3 即重发部门请求
        retry(3);
      }

      @Override
      public void onNext(ResultData<List<DepartmentEntity>> data) {
        if(data.type.equals("success")) {
          if(data.data != null) {
            List<DepartmentEntity> departmentEntityList = data.data.list;
            if (loginUserEntity.departmentUpdateTime.equals("1990-01-01 00:00:00")) {
              DepartmentDao.getInstance(getApplicationContext()).addAll(departmentEntityList);
            } else {
              for (DepartmentEntity departmentEntity : departmentEntityList) {
                String sql = "select count(1) from t_deprtment where depid = ?";
                Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql,
                        new String[]{String.valueOf(departmentEntity.depid)});
                int count = 0;
                while (cursor.moveToNext()) {
                  count = cursor.getInt(0);
                }
                if (count > 0) {
                  DepartmentDao.getInstance(getApplicationContext()).update(departmentEntity);
                } else {
                  DepartmentDao.getInstance(getApplicationContext()).add(departmentEntity);
                }
                cursor.close();
              }
            }
            LoginUserEntity loginUserEntity = LoginUserDao.getInstance(getApplicationContext()).queryLogin();
            loginUserEntity.departmentUpdateTime = data.data.updateTime;
            LoginUserDao.getInstance(getApplicationContext()).update(loginUserEntity);
            Log.e("TAG", "同步部门成功=>login");
            // sysInit is a static MainActivity method, run on the main looper through handler_ui
            // only after the department reply has been stored.
            handler_ui.post(new Runnable() {
              @Override
              public void run() {
                MainActivity.sysInit();
              }
            });
          }
        }
      }
    });
  }

  /**
   * 查询上级关系表
   */

  private void queryDepCusRefList(){
    // The second step, started once customers finish; it sends the stored leaderUpdateTime as its
    // since-time.
    RetrofitUtil.getInstance(this.getApplicationContext()).queryDepCusRefList(loginUserEntity.comId,loginUserEntity.customerId,loginUserEntity.leaderUpdateTime,""+queryDepCusRefListSize,""+queryDepCusRefListPageIndex, new Subscriber<ResultData<List<LeaderEntity>>>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        retry(1);
      }

      @Override
      public void onNext(ResultData<List<LeaderEntity>> data) {
        if(data.type.equals("success")) {
          if(data.data != null) {
            List<LeaderEntity> leaderEntityList = data.data.list;
            if (loginUserEntity.leaderUpdateTime.equals("1990-01-01 00:00:00")) {
              LeaderDao.getInstance(getApplicationContext()).addAll(leaderEntityList);
            } else {
              for (LeaderEntity leaderEntity : leaderEntityList) {
                // Links are matched by id in t_dep_customer_ref before update or add.
                String sql = "select count(1) from t_dep_customer_ref where id = ?";
                Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql,
                        new String[]{String.valueOf(leaderEntity.id)});
                int count = 0;
                while (cursor.moveToNext()) {
                  count = cursor.getInt(0);
                }
                if (count > 0) {
                  LeaderDao.getInstance(getApplicationContext()).update(leaderEntity);
                } else {
                  LeaderDao.getInstance(getApplicationContext()).add(leaderEntity);
                }
                cursor.close();
              }
            }
            LoginUserEntity loginUserEntity = LoginUserDao.getInstance(getApplicationContext()).queryLogin();
            loginUserEntity.leaderUpdateTime = data.data.updateTime;
            LoginUserDao.getInstance(getApplicationContext()).update(loginUserEntity);
            // Same paging rule as customers: a page with fewer than pageSize rows moves the chain
            // on to roles.
            queryDepCusRefListSize = leaderEntityList.size();
            queryDepCusRefListPageIndex++;
            handler.sendEmptyMessage(1);
          }
        }
      }
    });
  }
}
