/*
 * A Runnable that logs its attached object, sleeps three seconds, then clears the object, so
 * getTask returns null once run has finished.
 */
package com.galnedex.contacts.pool;

import android.util.Log;

import java.io.Serializable;

public class ThreadPoolTask implements Runnable, Serializable{

    private Object attachData;

    public ThreadPoolTask(Object tasks){
        this.attachData = tasks;
    }

    @Override
    public void run() {
        Log.e("pool","开始执行任务："+attachData);
        try {
            Thread.sleep(3000);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        // Cleared even when the sleep was interrupted, because the catch only prints the trace.
        attachData = null;
    }

    public Object getTask(){
        return this.attachData;
    }

}
