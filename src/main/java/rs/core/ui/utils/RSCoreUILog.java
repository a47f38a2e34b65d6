/*
 * Sends each message to Android logcat under one fixed tag. When the external storage directory
 * can be created and written, it also appends the message to a text file there. The static
 * initializer picks that file once, at class load. If the folder is not usable, `logFile` stays
 * null and only logcat is used. Every public `i`/`d`/`w`/`e` overload hands a level code and an
 * optional throwable to `log`, which writes both outputs.
 */
package rs.core.ui.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSCoreUILog {

    /**
     * Level codes are private, so callers choose a level by calling the matching public method.
     */
    private static final int LOG_INFO  = 1;
    private static final int LOG_DEBUG = 2;
    private static final int LOG_WARN  = 3;
    private static final int LOG_ERROR = 4;

    /**
     * Only the time of day is written, so lines from different days cannot be told apart in the
     * file.
     */
    private static SimpleDateFormat DF = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    private static File logFile;

    static {
        // A "RSCoreUI" folder under external storage, created on first use; `mkdir` returning
        // false is fine when it already exists.
        logFile = new File(Environment.getExternalStorageDirectory(), "RSCoreUI");
        logFile.mkdir();
        // The file reference is swapped from the folder to the log file inside it only if the
        // folder is writable; otherwise file output is turned off for the whole process.
        if (logFile.exists() && logFile.canWrite()) {
            logFile = new File(logFile, "RSCoreUILog.log");
        }else {
            logFile = null;
        }
    }

    private RSCoreUILog() {
    }
    /**
     * `type` picks the logcat method and the one-letter level written to the file; the throwable,
     * if any, goes to both outputs.
     */
    private static void log(int type, String text, Throwable t){
        char symbol = 'I';
        switch (type){
            case LOG_WARN:
                if (t != null) {
                    Log.w("RSCoreUILog", text, t);
                }else {
                    Log.w("RSCoreUILog", text);
                }
                symbol = 'W';
                break;
            case LOG_ERROR:
                if (t != null) {
                    Log.e("RSCoreUILog", text, t);
                }else {
                    Log.e("RSCoreUILog", text);
                }
                symbol = 'E';
                break;
            case LOG_DEBUG:
                if (t != null) {
                    Log.d("RSCoreUILog", text, t);
                }else {
                    Log.d("RSCoreUILog", text);
                }
                symbol = 'D';
                break;
            // `LOG_INFO` and any unknown code end up here as info.
            default:
                if (t != null) {
                    Log.i("RSCoreUILog", text, t);
                }else {
                    Log.i("RSCoreUILog", text);
                }
                symbol = 'I';
                break;
        }
        if (logFile != null){
            // The stream is opened in append mode and closed again on every call, so no handle
            // stays open between messages.
            try (FileOutputStream out = new FileOutputStream(logFile, true)) {
                // For example, a warning "Disk low" at 14:03:07 is written as "14:03:07\tW\tDisk
                // low" plus a newline.
                out.write((DF.format(new Date(System.currentTimeMillis())) + "\t" + symbol + "\t" + text + "\n").getBytes());
                if (t != null) {
                    // Only the frames of `t` itself are written, each as "Class.method at line";
                    // causes are not walked.
                    for (StackTraceElement tr : t.getStackTrace()) {
                        out.write(("\t" + tr.getClassName() + "." + tr.getMethodName() + " at " + tr.getLineNumber() + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
            }
        }
    }
    /**
     *  Informative
     */
    public static void i(String text) {
        log(LOG_INFO, text, null);
    }
    /**
     *  Informative
     */
    public static void i(String text,Throwable t) {
        log(LOG_INFO, text, t);
    }

    /**
     * Output for debug data
     */
    public static void d(String text){
        log(LOG_DEBUG,text, null);
    }
    /**
     * Output for debug data
     */
    public static void d(String text,Throwable t){
        log(LOG_DEBUG,text, t);
    }

    /**
     * Warnings ( something wrong )
     */
    public static void w(String text){
        log(LOG_WARN,text, null);
    }
    /**
     * Warnings ( something wrong )
     */
    public static void w(String text,Throwable t){
        log(LOG_WARN,text, t);
    }

    /**
     * Error  ( critical error )
     */
    public static void e(String text) {
        log(LOG_ERROR,text, null);
    }
    /**
     * Error  ( critical error )
     */
    public static void e(String text , Throwable t) {
        log(LOG_ERROR,text, t);
    }

}
