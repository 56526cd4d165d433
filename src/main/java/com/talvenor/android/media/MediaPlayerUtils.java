package com.talvenor.android.media;

import android.media.MediaPlayer;

/**
 * Holds ReleaseOnCompletionListener; the app's own code never refers to this class.
 */
public final class MediaPlayerUtils {

	/**
	 * Releases the player once playback ends, so it cannot be reused afterwards.
	 */
	public static final class ReleaseOnCompletionListener implements MediaPlayer.OnCompletionListener {

		public ReleaseOnCompletionListener() {
		}

		public final void onCompletion(MediaPlayer player) {
			player.release();
		}
	}
}
