/*
 * Builds a call history of known colleagues: it loads every customer with delflag 0 together with
 * department and leader data from the local database, walks the device call log newest first, and
 * keeps only calls whose number matches a loaded customer, copying that customer's details onto a
 * new entry with a formatted time and duration. User messages are posted through a Handler, so
 * they reach the thread that created Phone even when the lookup runs on another.
 */
package com.galnedex.contacts.phoneutils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.entity.UserEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Phone {
    /**
     * new Handler() binds to the Looper of the constructing thread, so Phone must be built on a
     * thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();
    private Context context;

    /**
     * 初始化实例
     *
     * @param context 上下文对象
     */
    public Phone(Context context) {
        this.context = context;
    }

    /**
     * 获取通话记录
     *
     * @return 通话记录
     */
    public List<UserEntity> getCallRecords() {
        ContentResolver resolver = context.getContentResolver();
        List<UserEntity> list = new ArrayList<>();
        List<UserEntity> userList = new ArrayList<>();
        // Without READ_CALL_LOG the method shows a toast and returns the empty list, whereas a
        // null call-log cursor later makes it return null; callers have to handle both.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Log.e("TAG", "没有获取权限");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "请前往手机管家打开通话记录权限", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Log.e("TAG", "成功获取权限");
            // The left join to the reference table is followed by an inner join to departments, so
            // only customers with a department link survive; delflag 0 and issubdepid 0 filter the
            // rows, and a customer in two departments yields two rows.
            String sql = "select distinct r.position,c.customerid,c.telephone,c.username,c.pysim,d.depshortname,r.isleader,r.position,d.depname from T_CUSTOMER c left join T_DEP_CUSTOMER_REF r on r.userid=c.customerid and c.delflag=r.delflag join T_DEPRTMENT d on d.depid=r.depid where c.delflag=0 and d.delflag=0 and r.issubdepid=0";
            Cursor d_cursor = DepartmentDao.getInstance(context).helper.getReadableDatabase().rawQuery(sql, null);

            Log.e("通话记录", sql);
            while (d_cursor.moveToNext()) {
                UserEntity userEntity = new UserEntity();
                // The select lists r.position twice, so this column is read by its index 0.
                userEntity.position = d_cursor.getString(0);
                userEntity.depname = d_cursor.getString(d_cursor.getColumnIndex("depname"));
                userEntity.depshortname = d_cursor.getString(d_cursor.getColumnIndex("depshortname"));
                userEntity.pysim = d_cursor.getString(d_cursor.getColumnIndex("pysim"));
                userEntity.telephone = d_cursor.getString(d_cursor.getColumnIndex("telephone"));
                userEntity.customerid = d_cursor.getString(d_cursor.getColumnIndex("customerid"));
                userEntity.isleader = d_cursor.getString(d_cursor.getColumnIndex("isleader"));
                userEntity.username = d_cursor.getString(d_cursor.getColumnIndex("username"));
                userList.add(userEntity);
            }
            d_cursor.close();
            // Sorting by DATE DESC makes the returned list newest first.
            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                    null, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
                SimpleDateFormat _todayDateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat _dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                while (cursor.moveToNext()) {
                    UserEntity userEntity = new UserEntity();
                    userEntity.telephone = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));//获取当前通话记录中人的电话号码

                    boolean _flag = false;
                    //和本地数据做比对
                    if (userList == null) {
                        return userList;
                    }
                    // Matching uses UserEntity.equals, which compares telephone strings exactly,
                    // so the first local row with the same number wins; a logged number with a
                    // country prefix does not match one stored without it.
                    for (UserEntity _userEntity : userList) {
                        _flag = userEntity.equals(_userEntity);
                        if (_flag){
                            userEntity.telephone = _userEntity.telephone;
                            userEntity.username = _userEntity.username;
                            userEntity.pysim = _userEntity.pysim;
                            userEntity.customerid = _userEntity.customerid;
                            userEntity.position = _userEntity.position;
                            userEntity.isleader = _userEntity.isleader;
                            userEntity.depshortname = _userEntity.depshortname;
                            userEntity.depname = _userEntity.depname;
                            break;
                        }
                    }
                    // Calls from numbers not found locally are dropped.
                    if (!_flag) {
                        continue;
                    }

                    long dateLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    Date date = new Date(dateLong);
                    String date_str = _dayDateFormat.format(date);
                    // Comparing full yyyy-MM-dd strings means a call on the same month and day of
                    // an earlier year is not taken as today; today's calls show as e.g. 14:05,
                    // others as 03-07.
                    if (date_str.equals(_dayDateFormat.format(new Date()))) {//如果是今天获取时间
                        userEntity.callTime = _todayDateFormat.format(date);
                    } else {
                        userEntity.callTime = simpleDateFormat.format(date);//不是今天获取月份时间
                    }
                    //计算通话时长 以分钟为单位 xx分钟
                    int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    // Integer division truncates: 59 seconds gives 0分钟 and 125 seconds gives 2分钟.
                    userEntity.duration = duration / 60 + "分钟";

                    list.add(userEntity);
                }
                cursor.close();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(MainActivity.webView, "请前往手机管家打开通话记录权限", Snackbar.LENGTH_SHORT).show();
                    }
                });
                list = null;
            }
        }
        return list;
    }
}
