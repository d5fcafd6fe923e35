package com.pelvario.utilities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvario.R;

/**
 * Class to create notifications in the notification area of the status bar.
 *
 */

@SuppressLint("NewApi")
public class NotificationJellyBeanPlus extends NotificationSDK {
	
	/**
	 * Used when SDK is JellyBean or above: uses the new style builder and the
	 * normal notification look and feel
	 */
	protected Notification buildNotification(PendingIntent intent, Context ctx,
			String topLine, String bottomLine, int level, int icon,
			int notifIcon) {
		// Notification.Builder with build and setPriority needs API 16. getInstance creates this
		// class only at that level or above.
		Notification.Builder builder = new Notification.Builder(ctx);		
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.ic_launcher);

		builder.setContentTitle(topLine);
		// The level is prefixed as a percentage. For example, 75 shows as "75% " followed by the
		// bottom line.
		builder.setContentText(level + "% " + bottomLine);
		// The bar's maximum is 100, so level is expected in the range 0–100.
		builder.setProgress(100, level, false);
		builder.setSmallIcon(notifIcon);
		builder.setLargeIcon(bitmap);
		builder.setContentIntent(intent);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		// An ongoing notification can't be swiped away by the user.
		builder.setOngoing(true);

		return builder.build();
	}

	/**
	 * Used when SDK is JellyBean or above: uses the new style builder and the
	 * custom notification look and feel
	 */
	@Override
	protected Notification buildCustomNotification(PendingIntent intent, Context ctx,
			String topLine, String bottomLine, int level, int icon,
			int notifIcon) {
		Notification.Builder builder = new Notification.Builder(ctx);

		builder.setSmallIcon(notifIcon);
		// The custom layout replaces the standard title, text and progress bar.
		builder.setContent(buildView(ctx, topLine, bottomLine, level, icon, notifIcon));
		builder.setContentIntent(intent);
		builder.setOngoing(true);
		builder.setPriority(Notification.PRIORITY_DEFAULT);

		return builder.build();
	}
}
