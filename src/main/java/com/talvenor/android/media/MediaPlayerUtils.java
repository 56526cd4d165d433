package com.talvenor.android.media;

/**
 * Holds no members; the shown code never refers to this class.
 */
public final class MediaPlayerUtils {
}
