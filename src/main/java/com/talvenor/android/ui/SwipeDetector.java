/*
 * Turns flings on an attached view into swipe codes: 0 left, 1 right, 2 up and 3 down. Thresholds
 * are dp values scaled by screen density, so a swipe needs more than 50 dp along its axis, less
 * than 100 dp across it and more than 30 dp per second of velocity on that axis. attachTo must be
 * called before any fling arrives, since onFling reports to the listener it sets.
 */
package com.talvenor.android.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

	public interface SwipeListener {
		void onSwipe(int code);
	}

	private GestureDetector detector;  
	private SwipeListener listener;
	private View view;
	private final float minSwipeDistance;
	private final float maxCrossDistance;
	private final float minSwipeVelocity;

	public SwipeDetector(Context context) {
		detector = new GestureDetector(this);
		final float density = context.getResources().getDisplayMetrics().density;
		this.minSwipeDistance = 50.0f * density;
		this.maxCrossDistance = 100.0f * density;
		this.minSwipeVelocity = 30.0f * density;
	}

	public void attachTo(View view, SwipeListener listener) {
		this.listener = listener;
		this.view = view;
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent me) {
				return detector.onTouchEvent(me);
			}  
		});
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {

		// Check if null
		if (e1 == null) {
			// e1 can be null when the down event was not delivered, so no swipe is reported.
			return super.onFling(e1, e2, vX, vY);
		}

		// Check vertical swipe
		if (Math.abs(e2.getX() - e1.getX()) < this.maxCrossDistance
				&& Math.abs(vY) > this.minSwipeVelocity
				&& Math.abs(e2.getY() - e1.getY()) > this.minSwipeDistance) {
			// Vertical is tested first, so it wins when both would match; on a 2.0 density screen,
			// a fling 150 px down and 40 px right with vY 900 gives code 3.
			listener.onSwipe(e2.getY() > e1.getY() ? 3 : 2);
		} else if (Math.abs(e2.getY() - e1.getY()) < this.maxCrossDistance
				&& Math.abs(vX) > this.minSwipeVelocity
				&& Math.abs(e2.getX() - e1.getX()) > this.minSwipeDistance) {

			// We have a horizontal swipe
			listener.onSwipe(e2.getX() > e1.getX() ? 1 : 0);
		}

		return super.onFling(e1, e2, vX, vY);
	}
}
