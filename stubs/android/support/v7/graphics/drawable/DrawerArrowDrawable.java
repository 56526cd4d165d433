/* Stand-in for the appcompat DrawerArrowDrawable: three bars, turned a half turn as the drawer opens. */
package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawerArrowDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;
	private float progress;

	public DrawerArrowDrawable(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorControlNormal });
		paint.setColor(a.getColor(0, Color.DKGRAY));
		a.recycle();
		size = Math.round(24 * context.getResources().getDisplayMetrics().density);
	}

	/** 0 closed, 1 open. */
	public void setProgress(float progress) {
		if (this.progress != progress) {
			this.progress = progress;
			invalidateSelf();
		}
	}

	public float getProgress() {
		return progress;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		float unit = r.height() / 8f;
		float left = r.left + unit * 1.5f;
		float right = r.right - unit * 1.5f;
		canvas.save();
		// The three bars only rotate by up to 180 degrees, while appcompat's drawable also bends
		// them into an arrow as progress nears 1.
		canvas.rotate(180 * progress, r.exactCenterX(), r.exactCenterY());
		for (int i = 0; i < 3; i++) {
			float top = r.top + unit * (2 + i * 1.75f);
			canvas.drawRect(left, top, right, top + unit * 0.5f, paint);
		}
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
