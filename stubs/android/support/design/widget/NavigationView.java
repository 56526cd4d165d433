/* Stand-in for the design library's NavigationView: a scrolling list of its menu resource's visible items (menu from the layout attribute app:menu). */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * This view is a ScrollView, unlike the design library's NavigationView, which is a FrameLayout
 * subclass.
 */
public class NavigationView extends ScrollView {

	/** Told of the item tapped; true marks it checked (if checkable). */
	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	private final LinearLayout list;
	/** The framework's menu the resource is inflated into. */
	private final Menu source;
	/** What getMenu gives: the same menu, showing every change made through it at once. */
	private final Menu menu;
	private final Map<Object, Object> wrappers = new IdentityHashMap<>();
	private OnNavigationItemSelectedListener listener;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			setBackgroundColor(Color.WHITE);
		}
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		source = new PopupMenu(context, this).getMenu();
		int menuRes = 0;
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("menu")) {
				menuRes = attrs.getAttributeResourceValue(i, 0);
			}
		}
		if (menuRes != 0) {
			new MenuInflater(context).inflate(menuRes, source);
		}
		menu = (Menu) wrap(source, Menu.class);
		refresh();
	}

	public Menu getMenu() {
		return menu;
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		this.listener = listener;
	}

	/** Wraps a menu or item so that a change made through it redraws the list. */
	private Object wrap(final Object target, Class<?> type) {
		Object wrapper = wrappers.get(target);
		if (wrapper == null) {
			wrapper = Proxy.newProxyInstance(NavigationView.class.getClassLoader(), new Class<?>[] { type },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("equals") && args.length == 1) {
								return proxy == args[0];
							}
							Object result;
							try {
								result = method.invoke(target, args);
							} catch (InvocationTargetException ex) {
								throw ex.getCause();
							}
							Class<?> returnType = method.getReturnType();
							if (result == target) {
								result = proxy;
							} else if (result != null && (returnType == Menu.class || returnType == SubMenu.class
									|| returnType == MenuItem.class)) {
								result = wrap(result, returnType);
							}
							String name = method.getName();
							if (name.startsWith("set") || name.startsWith("add") || name.startsWith("remove")
									|| name.equals("clear")) {
								refresh();
							}
							return result;
						}
					});
			wrappers.put(target, wrapper);
		}
		return wrapper;
	}

	/** One row per visible item; the row has the item's id, so a test can find and click it. */
	private void refresh() {
		list.removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		int pad = Math.round(16 * density);
		// Only top-level items get rows here; the design library's NavigationView also lists the
		// items of a submenu under the submenu's title.
		for (int i = 0; i < source.size(); i++) {
			final MenuItem item = source.getItem(i);
			if (!item.isVisible()) {
				continue;
			}
			TextView row = new TextView(getContext());
			if (item.getItemId() != 0) {
				row.setId(item.getItemId());
			}
			row.setText(item.getTitle());
			row.setTextSize(16);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinHeight(Math.round(48 * density));
			row.setPadding(pad, 0, pad, 0);
			row.setCompoundDrawablePadding(pad * 2);
			row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
			row.setEnabled(item.isEnabled());
			row.setActivated(item.isChecked());
			if (item.isChecked()) {
				row.setBackgroundColor(0x1F000000);
			}
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuItem tapped = (MenuItem) wrap(item, MenuItem.class);
					if (listener != null && listener.onNavigationItemSelected(tapped) && item.isCheckable()) {
						tapped.setChecked(true);
					}
				}
			});
			list.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
