/* Stand-in for the support library's DrawerLayout: a FrameLayout whose second child is the drawer, shown over the content when open. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	/** Told when the drawer has opened and closed. */
	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	private DrawerListener listener;
	private View drawer;
	private boolean open;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The drawer is simply the second child here; the support library's DrawerLayout finds
		// drawers by their layout_gravity.
		drawer = getChildCount() > 1 ? getChildAt(1) : null;
		if (drawer != null) {
			// Touches on the open drawer stay in it
			drawer.setClickable(true);
			drawer.setVisibility(open ? VISIBLE : GONE);
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	/** Whether the drawer is open. */
	public boolean isDrawerOpen() {
		return open;
	}

	/** Opens the drawer. */
	public void openDrawer() {
		if (drawer == null || open) {
			return;
		}
		open = true;
		drawer.setVisibility(VISIBLE);
		if (listener != null) {
			listener.onDrawerOpened(drawer);
		}
	}

	/** Closes the drawer (at once: there is no animation here). */
	public void closeDrawers() {
		if (drawer == null || !open) {
			return;
		}
		open = false;
		drawer.setVisibility(GONE);
		if (listener != null) {
			listener.onDrawerClosed(drawer);
		}
	}
}
