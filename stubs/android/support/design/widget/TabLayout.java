/* Stand-in for the design library's TabLayout: a row of text tabs, the selected one underlined; selecting another tells the listener. */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

	/** Told of the tab selected. */
	public interface b {
		void a(e tab);
	}

	/** A tab; e is its position. */
	public static class e {
		public int e = -1;
		final TextView view;

		e(Context context) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setAllCaps(true);
			int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(pad, pad, pad, pad);
		}

		/** Sets the text from a string resource. */
		public e a(int textRes) {
			view.setText(textRes);
			return this;
		}
	}

	private final List<e> tabs = new ArrayList<>();
	private final Paint indicator = new Paint();
	private e selected;
	private b listener;

	public TabLayout(Context context) {
		this(context, null);
	}

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		indicator.setColor(a.getColor(0, Color.BLUE));
		a.recycle();
	}

	/** A new tab, not yet added. */
	public e a() {
		return new e(getContext());
	}

	/** Adds the tab at the end; the first one added is selected. */
	public void a(final e tab) {
		tab.e = tabs.size();
		tabs.add(tab);
		addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		tab.view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(tab);
			}
		});
		if (selected == null) {
			select(tab);
		}
	}

	public void setOnTabSelectedListener(b listener) {
		this.listener = listener;
	}

	private void select(e tab) {
		if (tab == selected) {
			return;
		}
		selected = tab;
		for (e t : tabs) {
			t.view.setSelected(t == tab);
		}
		invalidate();
		if (listener != null) {
			listener.a(tab);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (selected != null) {
			View v = selected.view;
			float height = 2 * getResources().getDisplayMetrics().density;
			canvas.drawRect(v.getLeft(), getHeight() - height, v.getRight(), getHeight(), indicator);
		}
	}
}
