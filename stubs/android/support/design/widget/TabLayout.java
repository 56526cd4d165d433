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

/**
 * This class is a plain LinearLayout, so tabs share the width and cannot scroll, unlike the design
 * library's TabLayout, which is a HorizontalScrollView.
 */
public class TabLayout extends LinearLayout {

	/** Told of the tab selected. */
	public interface OnTabSelectedListener {
		/**
		 * Only selection is reported; the design library's listener also has onTabUnselected and
		 * onTabReselected.
		 */
		void onTabSelected(Tab tab);
	}

	/** A tab; mPosition is its position. */
	public static class Tab {
		public int mPosition = -1;
		final TextView view;

		Tab(Context context) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setAllCaps(true);
			int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(pad, pad, pad, pad);
		}

		/** Sets the text from a string resource. */
		public Tab setText(int textRes) {
			view.setText(textRes);
			return this;
		}
	}

	private final List<Tab> tabs = new ArrayList<>();
	private final Paint indicator = new Paint();
	private Tab selected;
	private OnTabSelectedListener listener;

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
	public Tab newTab() {
		return new Tab(getContext());
	}

	/** Adds the tab at the end; the first one added is selected. */
	public void addTab(final Tab tab) {
		tab.mPosition = tabs.size();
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

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}

	private void select(Tab tab) {
		if (tab == selected) {
			return;
		}
		selected = tab;
		for (Tab t : tabs) {
			t.view.setSelected(t == tab);
		}
		invalidate();
		if (listener != null) {
			listener.onTabSelected(tab);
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
