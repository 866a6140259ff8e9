/*
 * Copies this process's logcat output into a per-day file under the app's external files
 * directory, or the internal one as a fallback. getInstance creates one shared helper and, on
 * later calls, recomputes the directory from the new Context. start then launches a daemon thread
 * that runs logcat filtered to this pid and appends each line to the file. It does nothing while
 * the current thread is alive and writing to the same directory.
 */
package com.fentalio.simaid.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将本应用的 logcat 日志保存到应用目录下的 log 文件夹（按日期命名）
 */
public class LogcatHelper {

    private static LogcatHelper INSTANCE;

    private String pathLogcat;
    private final int mPId;
    private LogDumper mLogDumper;

    private LogcatHelper(Context context) {
        mPId = android.os.Process.myPid();
        init(context);
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        } else {
            INSTANCE.init(context);
        }
        return INSTANCE;
    }

    private void init(Context context) {
        if (context == null) {
            return;
        }
        File dir = null;
        try {
            dir = context.getExternalFilesDir(null);
        } catch (Exception e) {
            // 无外部存储时使用内部目录
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (dir != null) {
            pathLogcat = dir.getAbsolutePath() + File.separator + "log";
        }
    }

    /**
     * 在后台线程开始记录日志，不阻塞调用者
     */
    public synchronized void start() {
        if (pathLogcat == null) {
            return;
        }
        // Besides a changed directory, a dumper that has died, because logcat failed to start or
        // ended, is also replaced. A live dumper on the same path is left running.
        if (mLogDumper == null || !mLogDumper.isAlive() || !mLogDumper.mDir.equals(pathLogcat)) {
            // 目录已变（getInstance 换了 Context）：停掉旧的记录，写到新目录
            if (mLogDumper != null) {
                mLogDumper.finish();
            }
            mLogDumper = new LogDumper(String.valueOf(mPId), pathLogcat);
            mLogDumper.start();
        }
    }

    private static class LogDumper extends Thread {

        private final String mPID;
        private final String mDir;
        /**
         * Volatile because finish runs on the caller's thread while run assigns the process on the
         * dumper thread.
         */
        private volatile Process logcatProc;

        LogDumper(String pid, String dir) {
            super("LogcatHelper");
            // A daemon thread, so a still-reading logcat loop never keeps the process from
            // exiting.
            setDaemon(true);
            mPID = pid;
            mDir = dir;
        }

        void finish() {
            if (logcatProc != null) {
                // Destroying the logcat process ends its output, so the read loop in run stops and
                // its finally block closes the file.
                logcatProc.destroy();
            }
        }

        @Override
        public void run() {
            OutputStream out = null;
            BufferedReader reader = null;
            try {
                File dir = new File(mDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The date is fixed when the thread starts, so a dumper running past midnight
                // keeps appending to the earlier day's log-yyyy-MM-dd.log. Appending keeps the
                // output of earlier runs on the same day.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                out = new FileOutputStream(new File(dir, "log-" + date + ".log"), true);
                // 只取本进程的日志
                logcatProc = new ProcessBuilder("logcat", "-v", "time", "--pid=" + mPID)
                        .redirectErrorStream(true)
                        .start();
                reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0) {
                        continue;
                    }
                    out.write((line + "\n").getBytes("UTF-8"));
                    // Flushing after each line keeps the file current even if the process is
                    // killed before the stream closes.
                    out.flush();
                }
            } catch (Exception e) {
                // 记录日志失败不影响应用
            } finally {
                if (logcatProc != null) {
                    logcatProc.destroy();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
