/* Stand-in for the support library's NotificationCompat (shrunk name x): builders over the framework's Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class x {

	/** Notification builder (shrunk name c). */
	public static class c {
		private final Notification.Builder builder;
		/** Large icon. */
		public Bitmap g;
		/** Shows the "when" time as a running chronometer. */
		public boolean l;
		/** Intent sent when the notification is tapped. */
		public PendingIntent d;

		public c(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

		/** Ticker text. */
		public c c(CharSequence text) {
			builder.setTicker(text);
			return this;
		}

		/** Title. */
		public c a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Text. */
		public c b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Small icon. */
		public c a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Time shown (and the chronometer's base). */
		public c a(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Default sound, vibration and lights (the alerts use it). */
		public c a() {
			builder.setDefaults(Notification.DEFAULT_ALL);
			return this;
		}

		/** Cancelled when tapped. */
		public c a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** Sets or clears a Notification flag (FLAG_ONGOING_EVENT is the one the framework builder takes). */
		public c a(int flag, boolean on) {
			if (flag == Notification.FLAG_ONGOING_EVENT) {
				builder.setOngoing(on);
			} else if (flag == Notification.FLAG_ONLY_ALERT_ONCE) {
				builder.setOnlyAlertOnce(on);
			} else if (flag == Notification.FLAG_AUTO_CANCEL) {
				builder.setAutoCancel(on);
			}
			return this;
		}

		public c a(int icon, CharSequence title, PendingIntent intent) {
			return a(new a.a_2(icon, title, intent).a());
		}

		public c a(a action) {
			builder.addAction(action.action);
			return this;
		}

		/** Applies the extender. */
		public c a(o extender) {
			builder.extend(extender.extender);
			return this;
		}

		/** Builds the notification. */
		public Notification b() {
			if (g != null) {
				builder.setLargeIcon(g);
			}
			builder.setUsesChronometer(l);
			builder.setContentIntent(d);
			return builder.build();
		}
	}

	/** Notification action (shrunk name a). */
	public static class a {
		final Notification.Action action;

		a(Notification.Action action) {
			this.action = action;
		}

		/** Action builder (shrunk name a_2). */
		public static class a_2 {
			private final Notification.Action.Builder builder;

			@SuppressWarnings("deprecation")
			public a_2(int icon, CharSequence title, PendingIntent intent) {
				builder = new Notification.Action.Builder(icon, title, intent);
			}

			public a a() {
				return new a(builder.build());
			}
		}
	}

	/** Wearable extender (shrunk name o): actions shown on a watch. */
	public static class o {
		final Notification.WearableExtender extender = new Notification.WearableExtender();

		public o a(a action) {
			extender.addAction(action.action);
			return this;
		}
	}
}
