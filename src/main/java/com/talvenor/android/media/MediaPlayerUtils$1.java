package com.talvenor.android.media;

import android.media.MediaPlayer;

/**
 * Releases the player once playback ends, so it cannot be reused afterwards.
 */
public final class MediaPlayerUtils$1 implements MediaPlayer.OnCompletionListener {

	public MediaPlayerUtils$1() {
	}

	public final void onCompletion(MediaPlayer paramMediaPlayer) {
		paramMediaPlayer.release();
	}
}
