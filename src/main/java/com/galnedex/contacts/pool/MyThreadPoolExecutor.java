/*
 * Holds one shared thread pool, created lazily by getInstance under double-checked locking on a
 * volatile field.
 */
package com.galnedex.contacts.pool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPoolExecutor extends ThreadPoolExecutor {

  private static volatile MyThreadPoolExecutor myThreadPoolExecutor = null;

  public MyThreadPoolExecutor() {
    // Two core threads, at most four, with spare ones ending after 3 s idle; once four tasks run
    // and three wait, the next execute throws RejectedExecutionException under the default policy.
    super(2, 4, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3));
  }

  public static MyThreadPoolExecutor getInstance(){
    if(myThreadPoolExecutor == null){
      synchronized (MyThreadPoolExecutor.class){
        if(myThreadPoolExecutor == null){
          myThreadPoolExecutor = new MyThreadPoolExecutor();
        }
      }
    }
    return myThreadPoolExecutor;
  }



}
