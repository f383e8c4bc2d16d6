/*
 * Offers an app update and installs it. The five-argument update shows a dialog whose confirm
 * button calls download, and the three-argument update calls download directly. download shows a
 * non-cancellable progress dialog and streams the file on a worker from MyThreadPoolExecutor. It
 * posts each progress step and the result through a main-looper Handler, because dialogs and
 * activities must be touched on the main thread. When the stream ends it opens the system
 * installer on the saved file; on an IOException it closes the dialog and shows a toast.
 */
package com.galnedex.contacts.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galnedex.contacts.pool.MyThreadPoolExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新: 提示新版本, 下载安装包并打开安装界面
 */
public class UpdateUtils {

    private static volatile UpdateUtils updateUtils = null;
    private Context context;
    /**
     * Bound to the main looper so runnables posted from the download thread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private UpdateUtils(Context context) {
        this.context = context;
    }

    public static UpdateUtils getInstance(Context context) {
        if (updateUtils == null) {
            synchronized (UpdateUtils.class) {
                if (updateUtils == null) {
                    updateUtils = new UpdateUtils(context.getApplicationContext());
                }
            }
        }
        return updateUtils;
    }

    /**
     * 提示新版本, aIsUpdate 为 1 时强制更新 (不可取消)
     */
    public void update(final String url, final String destFileDir, int aIsUpdate, final Activity activity, String aVersionContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(aVersionContent)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(url, destFileDir, activity);
                    }
                });
        // When aIsUpdate is 1, back and outside taps cannot dismiss the dialog and there is no
        // negative button, so downloading is the only way out. Any other value adds the postpone
        // button.
        if (aIsUpdate == 1) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * 直接下载并安装
     */
    public void update(String url, String destFileDir, Activity activity) {
        download(url, destFileDir, activity);
    }

    private void download(final String url, String destFileDir, final Activity activity) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The file is named after the URL's last path segment. For example, a URL ending in
        // /app/contacts.apk is saved as contacts.apk inside destFileDir.
        final File file = new File(destFileDir, Uri.parse(url).getLastPathSegment());
        MyThreadPoolExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getContentLength returns -1 when the server sends no length; the progress
                    // then stays at 0 instead of dividing by it.
                    final int total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // With total 200000 and done 50000 this is 50000 * 100 / 200000 = 25. The
                        // value is held in a final local so each posted runnable shows the
                        // percentage from its own point in the loop.
                        final int progress = total > 0 ? done * 100 / total : 0;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(progress);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The package-archive MIME type makes the system offer its installer
                            // for the saved file. FLAG_ACTIVITY_NEW_TASK starts the installer in
                            // its own task.
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
