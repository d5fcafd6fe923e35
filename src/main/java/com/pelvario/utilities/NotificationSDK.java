package com.pelvario.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.pelvario.MainActivity;
import com.pelvario.R;
import com.pelvario.model.PelvaRioManager;

/**
 * Interface to standardize the notification display,since the way it works
 * differs from prior to Jellybean to Jellybean and above.
 */
public abstract class NotificationSDK {
	/**
	 * The implementation is chosen once, from the SDK level seen on the first call, and then
	 * reused.
	 */
	private static NotificationSDK instance;

	public static NotificationSDK getInstance() {
		if (instance == null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				instance = new NotificationJellyBeanPlus();
			else
				instance = new NotificationPreJellyBean();
		return instance;
	}

	/**
	 * Builds and shows a notification that opens the main activity when
	 * clicked.
	 * 
	 * @param context
	 *            - context used to build and show the notification
	 * @param topLine
	 *            - first line missive displayed
	 * @param bottomLine
	 *            - second line missive displayed
	 * @param level
	 *            - the level to show in numeric format
	 * @param icon
	 *            - icon to show
	 * @param notifIcon
	 *            - smaller icon
	 */
	public final void display(Context context, String topLine,
			String bottomLine, int level, int icon, int notifIcon) {
		// Tapping the notification opens MainActivity.
		Intent resultIntent = new Intent(context, MainActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				1, resultIntent, PendingIntent.FLAG_IMMUTABLE);
		// display always uses the custom layout. buildNotification is not reached from here.
		Notification notification = buildCustomNotification(resultPendingIntent,
				context, topLine, bottomLine, level, icon, notifIcon);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id makes each call replace the previous notification instead of adding
		// another.
		nm.notify(PelvaRioManager.NOTIFICATION_BATTERY_ID, notification);
	}

	/**
	 * Abstract method to build a notification template
	 * 
	 * @param intent
	 *            - pending intent to attach to the notification
	 * @param ctx
	 *            - context used to build the notification
	 * @param topLine
	 *            - first line missive displayed
	 * @param bottomLine
	 *            - second line missive displayed
	 * @param level
	 *            - the level to show in numeric format
	 * @param icon
	 *            - icon to show
	 * @param notifIcon
	 *            - smaller icon
	 * @return The template's Notification object
	 */
	@SuppressWarnings("deprecation")
	protected abstract Notification buildNotification(PendingIntent intent,
			Context ctx, String topLine, String bottomLine, int level, int icon,
			int notifIcon);

	/**
	 * Abstract method to build a custom notification template
	 * 
	 * @param intent
	 *            - pending intent to attach to the notification
	 * @param ctx
	 *            - context used to build the notification
	 * @param topLine
	 *            - first line missive displayed
	 * @param bottomLine
	 *            - second line missive displayed
	 * @param level
	 *            - the level to show in numeric format
	 * @param icon
	 *            - icon to show
	 * @param notifIcon
	 *            - smaller icon
	 * @return The template's Notification object
	 */
	protected abstract Notification buildCustomNotification(	
			PendingIntent intent, Context ctx, String topLine,
			String bottomLine, int level, int icon, int notifIcon);

	/**
	 * Uses the custom xml to build a custom notification
	 * 
	 * @param ctx
	 *            - context used to build the view
	 * @param topLine
	 *            - first line missive displayed
	 * @param bottomLine
	 *            - second line missive displayed
	 * @param level
	 *            - the level to show in numeric format
	 * @param icon
	 *            - icon to show
	 * @param notifIcon
	 *            - smaller icon
	 * @return The custom RemoteViews created
	 */
	protected RemoteViews buildView(Context ctx, String topLine,
			String bottomLine, int level, int icon, int notifIcon) {
		// RemoteViews are inflated by the system, so the layout must define imgBatteryIcon,
		// lblTopLine and lblBottomLine. Only those views are set here.
		RemoteViews contentView = new RemoteViews(ctx.getPackageName(),
				R.layout.notification_battery_graphic);
		contentView.setImageViewResource(R.id.imgBatteryIcon, icon);
		contentView.setTextViewText(R.id.lblTopLine, topLine);
		contentView.setTextViewText(R.id.lblBottomLine, bottomLine);

		return contentView;
	}
}
