/* Stand-in for the floating action button: an ImageButton that can be tied to a list. */
package com.melnykov.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

	private AbsListView listView;

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Ties the button to the list it floats over. */
	public void attachToListView(AbsListView listView) {
		// Only kept here; the library also hides the button as the list scrolls down and shows it
		// as it scrolls up.
		this.listView = listView;
	}
}
