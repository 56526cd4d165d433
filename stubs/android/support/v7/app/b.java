/* Stand-in for the appcompat ActionBarDrawerToggle (shrunk name b): the toolbar's navigation button opens and closes the drawer. */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {

	/** The toolbar's navigation button (shrunk field a). */
	public static class Indicator {
		private final Toolbar toolbar;

		Indicator(Toolbar toolbar) {
			this.toolbar = toolbar;
		}

		/** Whether the navigation button is shown. */
		public boolean c() {
			return toolbar.getNavigationIcon() != null;
		}

		/** Sets the button's icon and content description (0 for none). */
		public void a(android.graphics.drawable.Drawable icon, int contentDescRes) {
			toolbar.setNavigationIcon(icon);
			if (contentDescRes != 0) {
				toolbar.setNavigationContentDescription(contentDescRes);
			} else {
				toolbar.setNavigationContentDescription(null);
			}
		}
	}

	public final Indicator a;
	/** The drawer; b.b() tells whether it is open. */
	public final DrawerLayout b;
	/** The icon: three bars. */
	public final android.support.v7.c.a.b c_3;
	/** Whether the toggle's icon is shown. */
	public boolean d = true;
	/** Content description when closed ("open drawer") and when open ("close drawer"): none. */
	public int e = 0;
	public int f = 0;
	/** Whether the missing navigation icon has been warned about. */
	public boolean h;

	public b(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
		this.a = new Indicator(toolbar);
		this.b = drawerLayout;
		this.c_3 = new android.support.v7.c.a.b(toolbar.getContext());
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (b.b()) {
					b.a(true);
				} else {
					b.openDrawer();
				}
			}
		});
	}

	/** Drawer opened. */
	@Override
	public void a(View drawerView) {
		b(1f);
		if (d) {
			a.a(c_3, f);
		}
	}

	/** Drawer closed. */
	@Override
	public void b(View drawerView) {
		b(0f);
		if (d) {
			a.a(c_3, e);
		}
	}

	/** Sets the icon's position, 0 closed to 1 open. */
	public void b(float position) {
		c_3.setProgress(position);
	}
}
