/* Stand-in for the support library's NotificationCompat: builders over the framework's Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {

	/** Notification builder. */
	public static class Builder {
		private final Notification.Builder builder;
		/** Large icon. */
		public Bitmap mLargeIcon;
		/** Shows the "when" time as a running chronometer. */
		public boolean mUseChronometer;
		/** Intent sent when the notification is tapped. */
		public PendingIntent mContentIntent;

		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// A null channel makes this stub create and use a channel named "default"; the
				// support library's builder creates no channel.
				if (channelId == null) {
					channelId = "default";
					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					manager.createNotificationChannel(new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
				}
				builder = new Notification.Builder(context, channelId);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setTicker(CharSequence text) {
			builder.setTicker(text);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Time shown (and the chronometer's base). */
		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Default sound, vibration and lights (the alerts use Notification.DEFAULT_ALL). */
		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		/** Cancelled when tapped. */
		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** Ongoing: not dismissed by the user (sets FLAG_ONGOING_EVENT). */
		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			return addAction(new Action.Builder(icon, title, intent).build());
		}

		public Builder addAction(Action action) {
			builder.addAction(action.action);
			return this;
		}

		/** Applies the extender. */
		public Builder extend(WearableExtender extender) {
			builder.extend(extender.extender);
			return this;
		}

		public Notification build() {
			if (mLargeIcon != null) {
				builder.setLargeIcon(mLargeIcon);
			}
			builder.setUsesChronometer(mUseChronometer);
			builder.setContentIntent(mContentIntent);
			return builder.build();
		}
	}

	/** Notification action. */
	public static class Action {
		final Notification.Action action;

		Action(Notification.Action action) {
			this.action = action;
		}

		public static class Builder {
			private final Notification.Action.Builder builder;

			@SuppressWarnings("deprecation")
			public Builder(int icon, CharSequence title, PendingIntent intent) {
				builder = new Notification.Action.Builder(icon, title, intent);
			}

			public Action build() {
				return new Action(builder.build());
			}
		}
	}

	/** Wearable extender: actions shown on a watch. */
	public static class WearableExtender {
		final Notification.WearableExtender extender = new Notification.WearableExtender();

		public WearableExtender addAction(Action action) {
			extender.addAction(action.action);
			return this;
		}
	}
}
