/* Stand-in for the tag view: a flow layout of chips with click and delete listeners. */
package com.cunoraz.tagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ViewGroup and places the chips itself, while the library's TagView is a RelativeLayout.
 */
public class TagView extends ViewGroup {

	public interface OnTagClickListener {
		void onTagClick(int position);
	}

	/** Told the position of a chip whose delete mark is tapped; removing it is the listener's job. */
	public interface OnTagDeleteListener {
		void onTagDeleted(int position);
	}

	/** The tags; drawTags() shows them after a change. */
	public final List<Tag> mTags = new ArrayList<>();

	private OnTagClickListener clickListener;
	private OnTagDeleteListener deleteListener;
	private final int gap;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = (int) (4 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		clickListener = listener;
	}

	public void setOnTagDeleteListener(OnTagDeleteListener listener) {
		deleteListener = listener;
	}

	/** Removes the tag at position and shows the rest. */
	public void remove(int position) {
		mTags.remove(position);
		drawTags();
	}

	/** Rebuilds the chips from the tags. */
	public void drawTags() {
		removeAllViews();
		for (final Tag tag : mTags) {
			LinearLayout chip = new LinearLayout(getContext());
			chip.setOrientation(LinearLayout.HORIZONTAL);
			chip.setGravity(Gravity.CENTER_VERTICAL);
			chip.setBackgroundColor(tag.layoutColor);
			chip.setPadding(gap * 2, gap, gap * 2, gap);
			TextView label = new TextView(getContext());
			label.setText(tag.text);
			// Text is always white on square chips, while the library takes text colour, size and
			// corner radius from each Tag.
			label.setTextColor(Color.WHITE);
			chip.addView(label);
			chip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onTagClick(mTags.indexOf(tag));
					}
				}
			});
			if (tag.isDeletable) {
				TextView delete = new TextView(getContext());
				delete.setText("\u00D7");
				delete.setTextColor(Color.WHITE);
				delete.setPadding(gap * 2, 0, 0, 0);
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteListener != null) {
							deleteListener.onTagDeleted(mTags.indexOf(tag));
						}
					}
				});
				chip.addView(delete);
			}
			addView(chip);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int innerWidth = maxWidth - getPaddingLeft() - getPaddingRight();
		int x = 0, rowHeight = 0, height = 0, width = 0;
		for (int k = 0; k < getChildCount(); k++) {
			View child = getChildAt(k);
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(innerWidth, 0), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (x > 0 && x + child.getMeasuredWidth() > innerWidth) {
				height += rowHeight + gap;
				x = 0;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + gap;
			width = Math.max(width, x - gap);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		width += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = getPaddingTop(), rowHeight = 0;
		for (int k = 0; k < getChildCount(); k++) {
			View child = getChildAt(k);
			if (x > 0 && x + child.getMeasuredWidth() > innerWidth) {
				y += rowHeight + gap;
				x = 0;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + child.getMeasuredWidth(),
					y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
