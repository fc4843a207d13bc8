/*
 * Turns the scheduled broadcast into a notification that opens a story when tapped. The
 * broadcast's extras carry a story's title, link and theme name. The title becomes the
 * notification text, and the link and theme go on to NewsActivity through a pending intent.
 */
package com.pelvonix.pelvonix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String title = intent.getStringExtra("title");
        String link = intent.getStringExtra("link");
        String customTheme = intent.getStringExtra("customTheme");

        Notification.Builder mBuilder =
                new Notification.Builder(context)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_icons8_news_50)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle("All News Nigeria")
                        .setContentText(title);
        Intent resultIntent = new Intent(context, NewsActivity.class);
        resultIntent.putExtra("link", link);
        resultIntent.putExtra("customTheme", customTheme);
        // A broadcast receiver's context is not an activity, so starting an activity from here
        // needs a new task.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int NOTIFICATION_ID = 781227;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and swaps in the
        // newest link and theme.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new notification replace the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Notification.Builder.build() exists only from API 16, so older devices get no
            // notification at all.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
