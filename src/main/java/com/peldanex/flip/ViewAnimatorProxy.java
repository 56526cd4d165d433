package com.peldanex.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * An animation that applies alpha, rotation, scale and translation to a view
 * through the legacy animation framework. Instances are obtained by calling
 * {@link #wrap(android.view.View)}.
 */
public final class ViewAnimatorProxy extends Animation {
	/** True on platforms older than API level 11. */
	public final static boolean legacyApi = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;

	/**
	 * Weak keys let a view be collected even while its proxy is cached, and each view maps to at
	 * most one proxy.
	 */
	private final static WeakHashMap<View, ViewAnimatorProxy> proxies = new WeakHashMap<View, ViewAnimatorProxy>();
	public final WeakReference<View> viewRef;

	/**
	 * This camera is reused on every call, so buildMatrix must save and restore its state around
	 * each use.
	 */
	private final Camera camera = new Camera();
	public float rotationX, rotationY, rotationZ;
	public float translationX, translationY, pivotX, pivotY;
	public boolean pivotAbsolute;
	/**
	 * The identity values mean a fresh proxy draws its view unchanged.
	 */
	public float alpha = 1, scaleX = 1, scaleY = 1;

	/**
	 * This holds the bounds captured by updateBounds before a property changes;
	 * invalidateParentArea unions it with the new bounds.
	 */
	private final RectF dirtyRect = new RectF();
	private final RectF tempRect = new RectF();
	private final Matrix matrix = new Matrix();

	/**
	 * Creates a new proxy for the given view.
	 * 
	 * @param view
	 *            The view to animate
	 */
	private ViewAnimatorProxy(View view) {
		// A zero duration ends the animation at once, and fill-after keeps its last transformation
		// applied from then on.
		setDuration(0);
		setFillAfter(true);
		// The proxy installs itself as the view's animation, and wrap compares against it to
		// detect a replacement.
		view.setAnimation(this);
		viewRef = new WeakReference<View>(view);
	}

	/**
	 * Returns a proxy for the specified view. Calling this method multiple
	 * times with the same view returns the same proxy as long as it is still
	 * the view's animation.
	 * 
	 * @param view
	 *            The view to wrap.
	 * @return A {@link ViewAnimatorProxy proxy} to animate the specified
	 *         view.
	 */
	public static ViewAnimatorProxy wrap(View view) {
		ViewAnimatorProxy proxy = proxies.get(view);
		// If another animation has replaced this proxy on the view, a new proxy is created and
		// cached in its place.
		if (proxy == null || proxy != view.getAnimation()) {
			proxy = new ViewAnimatorProxy(view);
			proxies.put(view, proxy);
		}
		return proxy;
	}

	private void buildMatrix(final Matrix m, final View view) {
		final float width = view.getWidth();
		final float height = view.getHeight();
		// Without an absolute pivot, the pivot is the center; a 200x100 view pivots at (100, 50).
		final float rpivotX = pivotAbsolute ? pivotX : width / 2;
		final float rpivotY = pivotAbsolute ? pivotY : height / 2;
		final float rotationX = this.rotationX;
		final float rotationY = this.rotationY;
		final float rotationZ = this.rotationZ;

		// With no rotation the camera is skipped, and the matrix keeps whatever it already held.
		if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
			final Camera camera = this.camera;

			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.rotateZ(-rotationZ);
			// getMatrix overwrites m, so rotation must be built before scale and translation are
			// appended.
			camera.getMatrix(m);
			camera.restore();

			// Moving the pivot to the origin and back makes the rotation turn about the pivot, not
			// the top-left corner.
			m.preTranslate(-rpivotX, -rpivotY);
			m.postTranslate(rpivotX, rpivotY);
		}

		final float scaleX = this.scaleX;
		final float scaleY = this.scaleY;
		if (scaleX != 1 || scaleY != 1) {
			m.postScale(scaleX, scaleY);
			// This shift keeps the pivot fixed while scaling: width 200, pivot 100, scaleX 2 gives
			// -(0.5) * 200 = -100, which moves the scaled pivot at 200 back to 100.
			final float offsetX = -(rpivotX / width) * ((width * scaleX) - width);
			final float offsetY = -(rpivotY / height) * ((height * scaleY) - height);
			m.postTranslate(offsetX, offsetY);
		}

		// Translation is appended last, so it is in unscaled parent pixels.
		m.postTranslate(this.translationX, this.translationY);
	}

	private void computeBounds(final RectF rect, final View view) {
		// Bounds start as the untransformed view, are mapped through the current matrix, then
		// shifted into parent coordinates.
		rect.set(0, 0, view.getWidth(), view.getHeight());
		final Matrix matrix = this.matrix;
		matrix.reset();
		buildMatrix(matrix, view);
		matrix.mapRect(rect);
		rect.offset(view.getLeft(), view.getTop());

		// These swaps keep left <= right and top <= bottom before the rect is unioned and
		// invalidated.
		if (rect.right < rect.left) {
			final float f = rect.right;
			rect.right = rect.left;
			rect.left = f;
		}
		if (rect.bottom < rect.top) {
			final float f = rect.top;
			rect.top = rect.bottom;
			rect.bottom = f;
		}
	}

	/**
	 * Changes the opacity level of the view
	 * 
	 * @param alpha
	 *            The new opacity level between 0 and 1 inclusive
	 */
	public void setAlpha(float alpha) {
		// Alpha does not move the bounds, so invalidating the view alone is enough.
		if (this.alpha != alpha) {
			this.alpha = alpha;
			final View view = this.viewRef.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	/**
	 * Overrides the default transformation made before rendering the view
	 * 
	 * @param interpolatedTime
	 *            The value of the animation
	 * @param t
	 *            The Transformation object used to store the transformation
	 *            results
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final View view = this.viewRef.get();
		if (view != null) {
			// interpolatedTime is ignored; the transformation always reflects the current field
			// values.
			t.setAlpha(this.alpha);
			buildMatrix(t.getMatrix(), view);
		}
	}

	/** Remembers the current bounds of the view before a property changes. */
	public void updateBounds() {
		final View view = this.viewRef.get();
		if (view != null) {
			computeBounds(dirtyRect, view);
		}
	}

	/** Invalidates the parent area covered by the old and the new bounds. */
	public void invalidateParentArea() {
		final View view = this.viewRef.get();
		if ((view != null) && (view.getParent() != null)) {
			final RectF tempRect = this.tempRect;
			computeBounds(tempRect, view);
			// The union covers both the old and the new area, so stale pixels get redrawn; the
			// edges are then rounded outward.
			tempRect.union(dirtyRect);
			((View) view.getParent()).invalidate((int) Math.floor(tempRect.left), (int) Math.floor(tempRect.top),
					(int) Math.ceil(tempRect.right), (int) Math.ceil(tempRect.bottom));
		}
	}

	/**
	 * Changes the rotation on the Z axis of this view to the specified value
	 * 
	 * @param rotationZ
	 *            The new rotation on Z in degrees
	 */
	public void setRotationZ(float rotationZ) {
		if (this.rotationZ != rotationZ) {
			// The old bounds must be captured before the field changes. Reversing these steps
			// would leave the old area undrawn. The other setters follow the same order.
			updateBounds();
			this.rotationZ = rotationZ;
			invalidateParentArea();
		}
	}

	/**
	 * Changes the rotation on the X axis of this view to the specified value
	 * 
	 * @param rotationX
	 *            The new rotation on X in degrees
	 */
	public void setRotationX(float rotationX) {
		if (this.rotationX != rotationX) {
			updateBounds();
			this.rotationX = rotationX;
			invalidateParentArea();
		}
	}

	/**
	 * Changes the rotation on the Y axis of this view to the specified value
	 * 
	 * @param rotationY
	 *            The new rotation on Y in degrees
	 */
	public void setRotationY(float rotationY) {
		if (this.rotationY != rotationY) {
			updateBounds();
			this.rotationY = rotationY;
			invalidateParentArea();
		}
	}

	/**
	 * Changes the horizontal scaling factor of this view
	 * 
	 * @param scaleX
	 *            The new horizontal scaling factor
	 */
	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			updateBounds();
			this.scaleX = scaleX;
			invalidateParentArea();
		}
	}

	/**
	 * Changes the vertical scaling factor of this view
	 * 
	 * @param scaleY
	 *            The new vertical scaling factor
	 */
	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			updateBounds();
			this.scaleY = scaleY;
			invalidateParentArea();
		}
	}

	/**
	 * Changes the translation on the X axis of this view to the specified value
	 * 
	 * @param translationX
	 *            The new translation on X in pixels
	 */
	public void setTranslationX(float translationX) {
		if (this.translationX != translationX) {
			updateBounds();
			this.translationX = translationX;
			invalidateParentArea();
		}
	}

	/**
	 * Changes the translation on the Y axis of this view to the specified value
	 * 
	 * @param translationY
	 *            The new translation on Y in pixels
	 */
	public void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			updateBounds();
			this.translationY = translationY;
			invalidateParentArea();
		}
	}

	/**
	 * Moves this view horizontally so that its origin lies at the specified
	 * position in pixels. Does nothing if the view is no longer referenced.
	 * 
	 * @param x
	 *            The x position of the origin of this view
	 */
	public void setX(float x) {
		final View view = this.viewRef.get();
		if (view != null) {
			// A view with left 50 moved to x 120 gets translationX 70.
			setTranslationX(x - view.getLeft());
		}
	}

	/**
	 * Moves this view vertically so that its origin lies at the specified
	 * position in pixels. Does nothing if the view is no longer referenced.
	 * 
	 * @param y
	 *            The y position of the origin of this view
	 */
	public void setY(float y) {
		final View view = this.viewRef.get();
		if (view != null) {
			setTranslationY(y - view.getTop());
		}
	}
}
