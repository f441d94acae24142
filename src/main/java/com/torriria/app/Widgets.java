/*
 * Builds one RemoteViews for all placed widget instances. Its status text comes from Prefs: the
 * armed state, plus the time and outcome of the last unlock when one exists. Its button starts
 * ProximityService in the foreground with ACTION_NOW. Nothing is built while no widget is placed.
 */
package com.torriria.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

/** 桌面小部件：显示监听状态和上次开锁结果，点按钮开一次锁。 */
public final class Widgets {
    private Widgets() {}

    public static void refresh(Context ctx) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        if (m == null) return;
        int[] ids = m.getAppWidgetIds(new ComponentName(ctx, UnlockWidget.class));
        // With no placed instance, the layout is never inflated.
        if (ids == null || ids.length == 0) return;
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_unlock);
        String status = Prefs.armed(ctx) ? "监听中" : "未监听";
        if (Prefs.lastUnlockAt(ctx) > 0) {
            status += "\n" + DateFormat.format("MM-dd HH:mm", Prefs.lastUnlockAt(ctx))
                    + (Prefs.lastUnlockOk(ctx) ? " 开锁成功" : " 开锁失败");
        }
        v.setTextViewText(R.id.widget_status, status);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent for every
        // instance; FLAG_IMMUTABLE stops receivers from altering it.
        v.setOnClickPendingIntent(R.id.widget_unlock, PendingIntent.getForegroundService(ctx, 0,
                new Intent(ctx, ProximityService.class).setAction(ProximityService.ACTION_NOW),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        m.updateAppWidget(ids, v);
    }
}
