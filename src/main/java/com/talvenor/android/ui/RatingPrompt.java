package com.talvenor.android.ui;

/**
 * Holds no members; the rating buttons use RatingPrompt$1, $2 and $3.
 */
public final class RatingPrompt {
}
