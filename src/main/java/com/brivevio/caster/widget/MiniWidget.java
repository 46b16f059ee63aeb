/*
 * Redraws each requested mini widget from PlaybackState2 and ExtendedApp state and wires its three
 * buttons to broadcasts for RemoteControlReceiver. Each update rebuilds the whole RemoteViews, so
 * the widget shows the state read at that moment. An empty id array updates nothing.
 */
package com.brivevio.caster.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.base.receivers.RemoteControlReceiver;
import com.brivevio.caster.notification.PlaybackState2;

/**
 * Home-screen mini player. MediaNotificationManager asks it to update whenever the media
 * notification is shown; it shows the now-playing text and sends previous, play/pause and next
 * to RemoteControlReceiver, like the notification buttons.
 */
public class MiniWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final PlaybackState2 nowPlaying = PlaybackState2.getInstance();
        final ExtendedApp app = ExtendedApp.getApp(context);
        // An explicit component sends each button's broadcast to RemoteControlReceiver alone, not
        // to any receiver that matches the action.
        final ComponentName receiver = new ComponentName(context, RemoteControlReceiver.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates its extras.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        for (int appWidgetId : appWidgetIds) {
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

            // A null or empty title falls back to the now_playing string, and a null URL falls
            // back to an empty subtitle.
            final String title = nowPlaying.getTitle();
            final String subtitle = nowPlaying.getUrl();
            views.setTextViewText(R.id.widget_mini_title,
                    (title != null && title.length() > 0) ? title : context.getString(R.string.now_playing));
            views.setTextViewText(R.id.widget_mini_subtitle, subtitle != null ? subtitle : "");

            // The enabled flag of the current media type is set while it is paused.
            views.setImageViewResource(R.id.widget_mini_play, app.isCurrentMediaEnabled() ?
                    R.drawable.vector_media_play : R.drawable.vector_media_pause);

            // Each button uses its own request code and action, so the three PendingIntents never
            // overwrite one another.
            views.setOnClickPendingIntent(R.id.widget_mini_play, PendingIntent.getBroadcast(context, 3380,
                    new Intent("com.brivevio.caster.base.MEDIA_ACTION_PLAY").setComponent(receiver), flags));
            views.setOnClickPendingIntent(R.id.widget_mini_next, PendingIntent.getBroadcast(context, 3381,
                    new Intent("com.brivevio.caster.base.MEDIA_ACTION_NEXT").setComponent(receiver), flags));
            views.setOnClickPendingIntent(R.id.widget_mini_previous, PendingIntent.getBroadcast(context, 3382,
                    new Intent("com.brivevio.caster.base.MEDIA_ACTION_PREVIOUS").setComponent(receiver), flags));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
