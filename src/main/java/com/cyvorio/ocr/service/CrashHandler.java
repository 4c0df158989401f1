/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * local log file. After init stores the context and the previous default handler, any uncaught
 * throwable goes through uncaughtException, which calls handleException. That method shows a toast
 * on a helper thread, fills the shared deviceInfos map with package and Build data, and writes
 * that map plus the stack trace chain to a timestamped file on external storage. The process is
 * then paused and killed; the earlier handler is used only when handleException declines the
 * throwable.
 */
package com.cyvorio.ocr.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 在此处获取崩溃信息，保存本地
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Eager singleton created at class load; the private constructor leaves getInstance as the
     * only way to reach it.
     */
    private static CrashHandler instance = new CrashHandler();

    /**
     * Handler that was installed before init ran; it is the fallback for throwables this class
     * does not handle.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    /**
     * Shared across calls, so entries accumulate and a repeated key keeps only its latest value.
     */
    private Map<String, String> deviceInfos = new HashMap<String, String>();// 保存崩溃手机的硬件，软件信息

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

    /**
     * 保证只有一个实例
     */
    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // init must run before any crash, since the toast, package lookup and ActivityManager all
        // read this context.
        this.context = context;
        // The previous handler has to be read before replacing it, otherwise the fallback would
        // point back at this instance.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();// 获取系统默认的UncaughtException处理器
        Thread.setDefaultUncaughtExceptionHandler(this);// 设置该CrashHandler为程序的默认UncaughtException处理器
    }

    /**
     * 在此处获取崩溃信息，保存本地
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // handleException returns false only for a null throwable, so delegation happens only
        // then; with no earlier handler, even a null throwable takes the kill branch.
        if (!handleException(throwable) && defaultHandler != null) {// 未处理该异常，交给系统默认处理器
            defaultHandler.uncaughtException(thread, throwable);
        } else { // 处理异常，结束程序
            try {
                // Waits 3000 ms so the toast started in handleException has time to appear before
                // the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }
            // 杀死程序
            android.os.Process.killProcess(android.os.Process.myPid());
            // 结束后台进程
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            manager.killBackgroundProcesses(context.getPackageName());
        }
    }

    /**
     * 捕获异常，完成自定义处理
     *
     * @return true：处理了该异常信息，返回true；否则返回false。
     */
    private boolean handleException(Throwable throwable) {
        // A null throwable is reported as unhandled so uncaughtException can pass it to the
        // earlier handler.
        if (throwable == null) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                // A Toast made on a new thread needs a Looper on that thread; loop keeps the
                // thread alive so the toast can be shown.
                Looper.prepare();
                Toast toast = Toast.makeText(context, "很抱歉,程序出现异常!", Toast.LENGTH_LONG);
                toast.show();
                VdsAgent.showToast(toast);
                Looper.loop();
            }
        }.start();
        // 收集设备参数信息
        collectDeviceInfo(context);
        // Device info is gathered first so it heads the log; true is returned even when the file
        // write fails.
        saveCrashLog(throwable);// 收集异常信息
        return true;
    }

    /**
     * 手机硬件信息
     */
    public void collectDeviceInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();// PackageManager 对象管理类，得到一些手机 包相关信息
            // PackageInfo 一个类用来包装应用包的所有Activitys, receivers, services, providers, and
            // application 得到一个包信息，
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is stored as the literal text "null" so the map never
                // holds a null value.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfos.put("versionName", versionName);
                deviceInfos.put("versionCode", versionCode);
                deviceInfos.put("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT + "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }

        // 通过反射获取系统的硬件信息
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // get(null) works only on static fields; an instance field or a null value throws,
                // and the per-field catch lets the loop go on to the remaining fields.
                deviceInfos.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @return 返回文件名称,写入失败时返回null
     */
    private String saveCrashLog(Throwable throwable) {
        //手机硬件信息
        StringBuffer stringBuffer = new StringBuffer();
        // HashMap iteration order is unspecified, so the key=value header lines appear in no fixed
        // order.
        for (Map.Entry<String, String> entry : deviceInfos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            stringBuffer.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);//PrintWriter 将对象的格式化表示形式打印到文本输出流。
        ThrowableExtension.printStackTrace(throwable, pw);
        // Walks the cause chain and prints each cause's trace into the same writer after the
        // top-level trace.
        Throwable cause = throwable.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            ThrowableExtension.printStackTrace(cause, pw);
            cause = cause.getCause();
        }
        // Closing the PrintWriter flushes it, so writer.toString below sees the full text.
        pw.close();// 记得关闭
        String errorResult = writer.toString();
        LogUtils.log("CrashHandler", "error_result:" + errorResult);
        StringBuffer sb = stringBuffer.append(errorResult);
        try {
            String time = dateFormat.format(new Date());
            // Name is the formatted time, the epoch milliseconds, then "crash.log", joined by
            // hyphens.
            String fileName = time + "-" + System.currentTimeMillis() + "-" + "crash.log";
            // 判断是否有SD卡
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Logs go under com.cyvorio.ocr/crashLog/ at the external storage root; mkdirs
                // also creates the missing parent folder.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.cyvorio.ocr/crashLog/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Log.e("CrashHandler", "path:" + path + fileName);
                FileOutputStream fos = new FileOutputStream(path + fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
            return fileName;
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occured while writing file...", e);
        }
        // Reached only when formatting or writing threw.
        return null;
    }
}
