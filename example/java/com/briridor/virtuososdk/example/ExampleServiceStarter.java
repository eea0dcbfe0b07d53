/*
 * Supplies the SDK's service-starter hooks. It builds the notification the download service shows
 * while it runs in the foreground and prints the action of each intent the SDK hands it.
 */
package com.briridor.virtuososdk.example;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

/**
 * The app's service starter: gives the notification the download service shows while it runs in
 * the foreground, and prints what the SDK sends it.
 */
public class ExampleServiceStarter extends VirtuosoServiceStarter {

    private static final String CHANNEL = "downloads";

    @Override
    protected Notification getForegroundServiceNotification(Context context, Intent anIntent) {
        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the channel is created first.
        // Creating a channel whose id already exists only updates it, so calling this more than
        // once is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance keeps the ongoing download notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Example downloads")
                .build();
    }

    @Override
    protected void handleReceivedIntent(Context context, Intent anIntent) {
        // An intent without an action prints "null".
        ExampleActivity.print("service starter received " + anIntent.getAction());
    }
}
