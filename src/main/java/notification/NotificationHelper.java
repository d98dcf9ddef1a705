/*
 * The constructor creates the channel where the platform has channels, then prepares one builder
 * with the tap action and the ongoing flag. update fills in the icons and text and posts the
 * notification under the fixed id. build returns a notification from the same shared builder, so
 * it carries whatever the last update set.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Builds the ongoing notification of a service, on its own channel; tapping it opens the given
 * activity.
 */
public class NotificationHelper {

    /**
     * Fixed, so every instance posts to the same channel.
     */
    private static final String CHANNEL_ID = "service";

    private final int id;
    private final NotificationManager notificationManager;
    private final Notification.Builder builder;

    public NotificationHelper(Context context, int id, Class<?> activityClass, String channelName) {
        this.id = id;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means the notification appears without sound. Creating a channel with
            // an id that already exists does not add a second channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = new Intent(context, activityClass);
        // NEW_TASK is needed to start an activity from a non-activity context such as a service.
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent per activity class and
        // refreshes it with this intent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(true);
    }

    /**
     * Sets the contents and shows the notification under this helper's id.
     */
    public void update(int smallIcon, Bitmap largeIcon, String title, String text) {
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Reusing the same id replaces the notification already shown rather than adding another.
        notificationManager.notify(id, builder.build());
    }

    public Notification build() {
        return builder.build();
    }
}
