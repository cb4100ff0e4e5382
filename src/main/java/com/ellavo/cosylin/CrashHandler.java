package com.ellavo.cosylin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records every uncaught exception: it logs the stack trace and appends it to crash.log in the
 * app's files folder, then hands the exception on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_FILE_NAME = "crash.log";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The previous handler is taken only on the first init. A later init (a new Application in
        // the same process) would otherwise find a chain that already leads back here and loop.
        if (mContext == null) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        mContext = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaughtException in thread " + thread.getName(), ex);
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        File file = new File(mContext.getFilesDir(), CRASH_FILE_NAME);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(file, true));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            pw.println("---- " + time + " thread " + thread.getName());
            ex.printStackTrace(pw);
        } catch (IOException e) {
            Log.e(TAG, "saveCrashInfo: " + e.getMessage());
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }
}
