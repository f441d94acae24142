/*
 * add sends each line to logcat and also stores it, stamped with the local time, in a bounded
 * deque. Past 200 lines the oldest are dropped, and text joins the stored lines newest first. Both
 * methods lock the class, so background threads and the UI can share the log.
 */
package com.torriria.app;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/** 进程内运行日志（最近 200 条），主界面显示。 */
public final class Logs {
    private static final int MAX = 200;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();

    private Logs() {}

    public static synchronized void add(String s) {
        Log.i("torriria", s);
        LINES.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + s);
        while (LINES.size() > MAX) LINES.removeFirst();
    }

    /** 最新的在前。 */
    public static synchronized String text() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = LINES.descendingIterator(); it.hasNext(); ) sb.append(it.next()).append('\n');
        return sb.toString();
    }
}
