package com.support.libs.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.support.libs.storage.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * 应用日志跟踪工具类，缓存日志并写入外部存储的日志文件
 */
public final class TraceLog {

    /**
     * The directory is fixed when the class loads, so later changes to external storage are not
     * picked up.
     */
    public static final String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TraceLog";// 日志记录目录

    /**
     * Vector is synchronized, so log() can add entries from any thread while flush() copies and
     * clears the buffer.
     */
    private static Vector<String> pendingLogs = new Vector<String>(); // 等待写入磁盘的日志记录

    /**
     * The sequence runs from 1 to 999 and then wraps. It is only in memory, so it restarts at 1 in
     * each process.
     */
    private static long fileSequence; // 这个序号主要用于区别同一秒内产生的日志文件


    /**
     * The formatter and the Date are shared by every call and reused, not created per entry; log()
     * uses them under the formatter's lock.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");// 日志记录时间的格式化对象
    private static final Date logDate = new Date();// 日志写入的时间对象


    /**
     * 级别过滤器，如果设置了值，就只记录该级别的日志
     */
    private static int levelFilter = -1;

    /**
     * TAG过滤器，如果设置了值，就只记录该TAG的日志
     */
    private static String filterTag;

    /**
     * 记录调试日志数据，级别为<code>DEBUG</code>
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    /**
     * 记录调试日志数据，级别为<code>DEBUG</code>
     *
     * @param tag 标签
     * @param msg 信息
     * @param tr  堆栈异常
     */
    public static void debug(String tag, String msg, Throwable tr) {
        // DEBUG, INFO and WARN entries are recorded only when debugging is enabled. ERROR entries
        // are always recorded.
        if (AppConfig.debugEnabled) {
            Log.d(tag, msg, tr);
            log(Log.DEBUG, tag, msg, tr);
        }
    }


    /**
     * 记录消息日志数据，级别为<code>INFO</code>
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void info(String tag, String msg) {
        if (AppConfig.debugEnabled) {
            Log.i(tag, msg);
            log(Log.INFO, tag, msg);
        }
    }


    /**
     * 记录警告日志数据，级别为<code>WARN</code>
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }


    /**
     * 记录警告日志数据，级别为<code>WARN</code>
     *
     * @param tag 标签
     * @param msg 信息
     * @param tr  堆栈异常
     */
    public static void warn(String tag, String msg, Throwable tr) {
        if (AppConfig.debugEnabled) {
            Log.w(tag, msg, tr);
            log(Log.WARN, tag, msg, tr);
        }
    }


    /**
     * 记录跟踪日志数据，级别为<code>ERROR</code>
     *
     * @param msg 信息
     */
    public static void trace(String msg) {
        error("Lib.Trace", msg);
    }


    /**
     * 记录错误日志数据，级别为<code>ERROR</code>
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }


    /**
     * 记录错误日志数据，级别为<code>ERROR</code>
     *
     * @param tag 标签
     * @param msg 信息
     * @param tr  堆栈异常
     */
    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        log(Log.ERROR, tag, msg, tr);
    }


    /**
     * 日志记录方法
     *
     * @param level 输出的日志级别
     * @param tag   标签
     * @param msg   输出的消息
     */
    private static void log(int level, String tag, String msg) {
        log(level, tag, msg, null);
    }


    /**
     * 日志记录方法
     *
     * @param level 输出的日志级别
     * @param tag   标签
     * @param msg   输出的消息
     * @param tr    异常信息
     */
    private static void log(int level, String tag, String msg, Throwable tr) {
        // 过滤日志,过滤TAG或LEVEL不符合的日志
        if ((null != filterTag) && !filterTag.equals(tag)) {
            return;
        }
        // The level filter needs an exact match and is not a minimum. For example, setting WARN
        // drops ERROR entries too.
        if ((-1 != levelFilter) && (levelFilter != level)) {
            return;
        }

        StringBuilder logBuilder;
        synchronized (timeFormat) {
            // 获取当前的日期
            logDate.setTime(System.currentTimeMillis());
            // 开始组装日志内容
            logBuilder = new StringBuilder(timeFormat.format(logDate));
        }

        // 推入空格
        logBuilder.append(' ');

        // 推入日志级别
        switch (level) {
            case Log.VERBOSE:
                logBuilder.append('V');
                break;
            case Log.DEBUG:
                logBuilder.append('D');
                break;
            case Log.ERROR:
                logBuilder.append('E');
                break;
            case Log.INFO:
                logBuilder.append('I');
                break;
            case Log.WARN:
                logBuilder.append('W');
                break;

            // Levels not listed here are written as 'O'.
            default:
                logBuilder.append('O');
        }

        // 组装TAG到日志文本
        logBuilder.append('/').append(tag).append('(').append(android.os.Process.myPid()).append("): ");
        // 推入消息内容
        if (!TextUtils.isEmpty(msg)) {
            logBuilder.append(msg);
        }

        // 添加异常堆栈信息
        if (null != tr) {
            // The stack trace is appended straight after the message text, with no separator
            // between them.
            logBuilder.append(Log.getStackTraceString(tr));
        }

        // 添加换行信息
        logBuilder.append("\r\n");
        // 添加日志到缓存
        pendingLogs.add(logBuilder.toString());

        // 判断日志缓存对象内容是否超过一定数量
        if (pendingLogs.size() >= (AppConfig.debugEnabled ? 150 : 50)) {
            flush();
        }

    }


    /**
     * 把缓存中的日志写入到磁盘日志数据中
     *
     * @param logs 缓存中的日志对象
     */
    static void writeLogsToFile(Vector<String> logs) {
        OutputStream outputStream = null;
        try {
            // This return still reaches the finally block, so the buffered entries are cleared and
            // lost.
            if (StorageUtils.isInExternalStorage(logDirectory) && !StorageUtils.isMounted()) {
                return;
            }
            // 日志文件对象
            File file = new File(logDirectory);
            if (file.exists()) {
                // A plain file already sitting at the log path is deleted so that a directory can
                // be created there.
                if (!file.isDirectory()) {
                    file.delete();
                    file.mkdirs();
                }
            } else {
                file.mkdirs();
            }

            // 文件序号自增
            ++fileSequence;
            if (fileSequence >= 1000) {
                fileSequence = 1;
            }

            // 日志创建时间
            long time = System.currentTimeMillis();

            // The name holds month, day and time plus the sequence, with no year. For example, 5
            // March 14:07:09 with sequence 7 gives "0305_140709_007.txt". Names repeat once the
            // sequence wraps within the same second, or again a year later.
            String fileName = String.format("%s%tm%td_%tH%tM%tS_%03d.txt", "", time, time, time, time, time,
                fileSequence
            );// 日志文件名称


            // 日志文件对象
            File logFile = new File(file, fileName);

            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // 写入日志内容
            outputStream = new BufferedOutputStream(new FileOutputStream(logFile));
            for (String logText : logs) {
                // The text is encoded with the platform default charset.
                outputStream.write(logText.getBytes());
            }

        } catch (Throwable throwable) {
            // 此处直接使用Log输出，不经过TraceLog
            Log.w("Lib.Trace", "Failed to save cached logs", throwable);
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ignore) {

                }
            }
            // The list is cleared whether or not writing succeeded, so entries are dropped on
            // failure.
            logs.clear();
        }
    }

    /** 异步把缓存中的日志写入文件 */
    public static void flush() {
        if (pendingLogs.size() > 0) {
            // The buffer is copied and then cleared so that new entries go into a fresh buffer
            // while the copy is written in the background.
            final Vector<String> snapshot;
            synchronized (pendingLogs) {
                snapshot = (Vector<String>) pendingLogs.clone();
                pendingLogs.clear();
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    TraceLog.writeLogsToFile(snapshot);
                }
            });
        }
    }

    /** 同步把缓存中的日志写入文件 */
    public static void flushSync() {
        // The file is written on the calling thread, and the shared buffer is cleared directly
        // afterwards; other threads wait to log until both are done.
        synchronized (pendingLogs) {
            TraceLog.writeLogsToFile(pendingLogs);
        }
    }

}
