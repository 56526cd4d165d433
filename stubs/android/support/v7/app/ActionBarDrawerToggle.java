/* Stand-in for the appcompat ActionBarDrawerToggle: the toolbar's navigation button opens and closes the drawer. */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	/** The toolbar's navigation button. */
	public static class Delegate {
		private final Toolbar toolbar;

		Delegate(Toolbar toolbar) {
			this.toolbar = toolbar;
		}

		/** Whether the navigation button is shown. */
		public boolean isNavigationVisible() {
			return toolbar.getNavigationIcon() != null;
		}

		/** Sets the button's icon and content description (0 for none). */
		public void setActionBarUpIndicator(android.graphics.drawable.Drawable icon, int contentDescRes) {
			toolbar.setNavigationIcon(icon);
			if (contentDescRes != 0) {
				toolbar.setNavigationContentDescription(contentDescRes);
			} else {
				toolbar.setNavigationContentDescription(null);
			}
		}
	}

	public final Delegate mActivityImpl;
	public final DrawerLayout mDrawerLayout;
	/** The icon: three bars. */
	public final DrawerArrowDrawable mSlider;
	/** Whether the toggle's icon is shown. */
	public boolean mDrawerIndicatorEnabled = true;
	/** Content description when closed ("open drawer") and when open ("close drawer"): none. */
	public int mOpenDrawerContentDescRes = 0;
	public int mCloseDrawerContentDescRes = 0;
	/** Whether the missing navigation icon has been warned about. */
	public boolean mWarnedForDisplayHomeAsUp;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
		this.mActivityImpl = new Delegate(toolbar);
		this.mDrawerLayout = drawerLayout;
		this.mSlider = new DrawerArrowDrawable(toolbar.getContext());
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles the drawer even when mDrawerIndicatorEnabled is false;
				// appcompat's toggle then passes the click to its own navigation listener instead.
				if (mDrawerLayout.isDrawerOpen()) {
					mDrawerLayout.closeDrawers();
				} else {
					mDrawerLayout.openDrawer();
				}
			}
		});
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		setPosition(1f);
		if (mDrawerIndicatorEnabled) {
			mActivityImpl.setActionBarUpIndicator(mSlider, mCloseDrawerContentDescRes);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		setPosition(0f);
		if (mDrawerIndicatorEnabled) {
			mActivityImpl.setActionBarUpIndicator(mSlider, mOpenDrawerContentDescRes);
		}
	}

	/** Sets the icon's position, 0 closed to 1 open. */
	public void setPosition(float position) {
		mSlider.setProgress(position);
	}
}
