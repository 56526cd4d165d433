/*
 * Reports whether an app widget instance sits on the lock screen by reading the host category from
 * its options Bundle; API 17 is required for getAppWidgetOptions and the keyguard category.
 */
package com.talvenor.time4work.util;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Bundle;

@TargetApi(17)
public final class WidgetUtils {

    public static boolean isKeyguardWidget(Context ctx, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        Bundle opts = manager.getAppWidgetOptions(appWidgetId);
        // Hosts that do not set a category yield -1, so the method returns false.
        int value = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        return value == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

}
