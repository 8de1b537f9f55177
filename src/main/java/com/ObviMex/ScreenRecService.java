/*
 * Android service that runs screen recording in the foreground. On each start request it creates a
 * notification channel and goes foreground on Android O and later. It then forwards the "code" and
 * "data" extras to ScreenRecManager.start. Ending the recording is left to ScreenRecManager.stop.
 * The binder hands clients in the same process this service instance.
 */
package com.ObviMex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ScreenRecService extends Service
{
    /**
     * Returns the enclosing service so bound clients can reach it directly.
     */
    private final IBinder binder = new ScreenRecBinder();

    public ScreenRecService()
    {
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {

        Log.d("bcwtest", "################################### ScreenRecService onDestroy\n");

        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d("bcwtest", "################################### ScreenRecService onCreate\n");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("bcwtest", "################################### ScreenRecService onStartCommand\n");

        // This runs before the null-intent check, so startForeground is always called after a
        // start request on O and later, even when the service stops itself at once.
        createNotificationChannel();
        if (intent == null) { // restarted by the system after it was killed: the recording is gone
            stopSelf();
            return START_NOT_STICKY;
        }

        // The extras are the permission-result pair; they are passed to ScreenRecManager
        // unchanged.
        int code = intent.getIntExtra("code", -1);
        Intent resultData = intent.getParcelableExtra("data");
        ScreenRecManager.getInstance().start(this, code, resultData);

        // The default Service return value is START_STICKY. That lets the system restart the
        // service with a null intent, which the branch above handles.
        return super.onStartCommand(intent, flags, startId);
    }


    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists with this id does nothing, so calling this on
            // every start command is a no-op after the first.
            String channelId = "screen_rec";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Screen Rec", importance);
            NotificationManager notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification;
            notification = new NotificationCompat.Builder(this, channelId)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.screen_rec))
                    .setSmallIcon(R.drawable.icon_screenrec_select)
                    .build();

            // startForeground needs a non-zero notification id.
            startForeground(101, notification);
        }

    }


    /**
     * Lets a bound client obtain the running ScreenRecService through getService.
     */
    public class ScreenRecBinder extends Binder
    {
        ScreenRecService getService()
        {
            return ScreenRecService.this;
        }
    }

}
