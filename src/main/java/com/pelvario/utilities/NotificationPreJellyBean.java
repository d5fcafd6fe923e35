/*
 * Builds battery notifications for platforms before JellyBean by using the older Notification
 * constructor instead of a builder. Both variants use an empty ticker text and the current time.
 * Both add FLAG_NO_CLEAR, so the user cannot dismiss them.
 */
package com.pelvario.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Class to create notifications in the notification area of the status bar.
 * 
 */
public class NotificationPreJellyBean extends NotificationSDK {

	/**
	 * Used when pre-JellyBean
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Notification buildNotification(PendingIntent intent, Context ctx,
			String topLine, String bottomLine, int level, int icon,
			int notifIcon) {
		Notification notification = new Notification(notifIcon, "",
				System.currentTimeMillis());

		notification.setLatestEventInfo(ctx, topLine, bottomLine, intent);
		// The bitwise OR keeps any flags already set and adds no-clear.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		return notification;
	}

	/**
	 * Used when pre-JellyBean
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Notification buildCustomNotification(PendingIntent intent, Context ctx,
			String topLine, String bottomLine, int level, int icon,
			int notifIcon) {
		Notification notification = new Notification(notifIcon, "",
				System.currentTimeMillis());
		notification.contentIntent = intent;
		// The custom layout comes from the shared buildView in NotificationSDK.
		notification.contentView = buildView(ctx, topLine, bottomLine, level, icon, notifIcon);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		return notification;
	}
}
