/*
 * Runs as a foreground service that watches phone call state and starts or stops FxService from
 * it. onCreate registers a call-state listener and onDestroy unregisters it, while onStartCommand
 * makes the service foreground and sticky. When a call rings, the listener looks the number up in
 * the local database on the shared pool, and on a match starts FxService with the caller's
 * details. When the line goes idle it stops FxService. The context field, set in onCreate, is what
 * the listener uses for toasts and intents.
 */
package com.galnedex.contacts.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.activity.R;
import com.galnedex.contacts.dao.DepartmentDao;
import com.galnedex.contacts.pool.MyThreadPoolExecutor;

public class IncomingCallService extends Service {

    private static String TAG = IncomingCallService.class.getSimpleName();
    private TelephonyManager telephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    private Context context;

    public static final int NOTIFICATION_ID = 0x11;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    public IncomingCallService(){

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //模拟service为前台service
        Intent intent1 = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; the request code and flags are both 0.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent1, 0);
        Notification notification = new Notification.Builder(
                getApplicationContext())
                .setSmallIcon(R.mipmap.phone)
                .setTicker("")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("")
                .setContentText("")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // Foreground status needs a notification; this one uses id 1 and has empty title, text and
        // ticker.
        startForeground(1, notification);
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        myPhoneStateListener = new MyPhoneStateListener();

        // The listener is kept in a field so that onDestroy can unregister this same instance with
        // LISTEN_NONE.
        telephonyManager.listen(myPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        telephonyManager.listen(myPhoneStateListener,PhoneStateListener.LISTEN_NONE);
    }

    class MyPhoneStateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state){
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(TAG, "[Broadcast]通话中="+incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Toast.makeText(context, "来电话了"+incomingNumber, Toast.LENGTH_SHORT).show();
                    // The query runs on the shared pool instead of inside the callback; if four
                    // tasks are running and three are queued, execute throws.
                    MyThreadPoolExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Joins the customer through its department link to the department,
                            // and to that department's parent when the parent has deptype 1; left
                            // joins still return a customer without links, with null department
                            // columns.
                            String sql = "select c.telephone, c.username, e.depname, c.codename " +
                                    "from T_CUSTOMER c " +
                                    "left join T_DEP_CUSTOMER_REF r on r.userid = c.customerid " +
                                    "left join T_DEPRTMENT d on d.depid = r.depid " +
                                    "left join t_deprtment e on d.parentdepid = e.depid and e.deptype =1 where c.telephone = ?";
                            Cursor cursor = DepartmentDao.getInstance(getApplicationContext()).helper.getReadableDatabase().rawQuery(sql,
                                    new String[]{incomingNumber == null ? "" : incomingNumber});
                            String phone = "";
                            String name = "";
                            String depname = "";
                            String companyname = "";
                            // Only the first matching row is read; if there is none, all four
                            // values stay empty strings.
                            if (cursor.moveToNext()){
                                phone = cursor.getString(cursor.getColumnIndex("telephone"));
                                name = cursor.getString(cursor.getColumnIndex("username"));
                                // Note the crossover: depname takes the codename column, and
                                // companyname takes depname, which the query selects from the
                                // parent department e.
                                depname = cursor.getString(cursor.getColumnIndex("codename"));
                                companyname = cursor.getString(cursor.getColumnIndex("depname"));
                            }
                            cursor.close();
                            Log.e("TAG",name+phone);
                            // FxService starts only when a username was found, so a number with no
                            // match ends here.
                            if(!name.equals("")) {
                                Intent intent = new Intent(context,FxService.class);
                                intent.putExtra("name", "" + name);
                                intent.putExtra("depname","" + depname);
                                intent.putExtra("phone", "" + phone);
                                intent.putExtra("companyname",""+companyname);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(intent);
                            }
                        }
                    });
                   break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(TAG, "[Broadcast]电话挂断="+incomingNumber);
                    // Every return to idle stops FxService, whether or not the ringing branch
                    // started it.
                    Intent intent = new Intent(context,FxService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.stopService(intent);
                    break;
                default:
                    break;
            }

        }
    }



}
