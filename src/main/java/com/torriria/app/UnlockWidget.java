/*
 * Ignores the ids the system passes, because Widgets.refresh looks up and redraws every placed
 * instance itself.
 */
package com.torriria.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** 小部件的接收器，内容由 {@link Widgets#refresh} 填。 */
public class UnlockWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        Widgets.refresh(ctx);
    }
}
