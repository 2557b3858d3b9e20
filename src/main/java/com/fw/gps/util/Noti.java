package com.fw.gps.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.fw.gps.xinmai.R;

/** Warning notifications, with sound and vibration as set in AlarmSet. */
public class Noti {

	/**
	 * Creates the app's channel (id and name: the app name) on Android O and later. It is silent,
	 * like the one Alert creates under the same id; sendNoti plays sound and vibration itself.
	 */
	public static void createChannel(Context context) {
		// A channel is created only once. Creating it again with the same id leaves its
		// importance, sound and vibration as they were.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = context.getString(R.string.app_name);
			// IMPORTANCE_HIGH lets the warning appear as a heads-up on screen.
			NotificationChannel channel = new NotificationChannel(name, name,
					NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(false);
			channel.setSound(null, null);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}

	/** Shows notification id with title and text; tapping it starts intent. */
	public static void sendNoti(Context context, String title, String text, Intent intent, int id) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from Android M, and apps targeting Android 12 or later must give a
		// mutability flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		// id is also the request code, so each notification id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT gives a reused id the new intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);
		boolean sound = AppData.GetInstance(context).getAlertSound();
		boolean vibrate = AppData.GetInstance(context).getAlertVibration();
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Done on every send so the channel exists even if createChannel was never called
			// before; repeating it is harmless.
			createChannel(context);
			notification = new Notification.Builder(context, context.getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
					.setContentText(text).setContentIntent(pendingIntent).setAutoCancel(true)
					.setWhen(System.currentTimeMillis()).build();
			// the channel is silent, so sound and vibration follow the settings here
			if (sound) {
				Ringtone ringtone = RingtoneManager.getRingtone(context,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (ringtone != null)
					ringtone.play();
			}
			// A single 500 ms buzz at the default strength.
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrate && vibrator != null)
				vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			// Before Android O there are no channels, so sound and vibration are set on each
			// notification through setDefaults.
			notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
					.setContentText(text).setContentIntent(pendingIntent).setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setDefaults((sound ? Notification.DEFAULT_SOUND : 0)
							| (vibrate ? Notification.DEFAULT_VIBRATE : 0))
					.getNotification();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(id, notification);
	}
}
