/*
 * Shows a vertical list built from the `<item>` tags of an Android menu XML resource. load()
 * inflates the layout and wires the ListView to the adapter and to a click listener.
 * setMenuItems() fills the shared menuItems list, which the adapter reads to draw each row. A row
 * tap passes the item's id to the callback.
 */
package hk.d100;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * The left menu: one row per item of a menu resource (title and optional icon). A tap on a row
 * calls back with the item's id. The members row shows the member's avatar once there is one.
 */
public class RibbonMenuView extends LinearLayout {

	/**
	 * Namespace for reading android: attributes from the compiled menu XML.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public ListView rbmListView;
	private iRibbonMenuCallback callback;
	/**
	 * Shared between the parser and the adapter; its order is the row order.
	 */
	private final ArrayList<RibbonMenuItem> menuItems = new ArrayList<RibbonMenuItem>();

	public RibbonMenuView(Context context) {
		super(context);
		load();
	}

	public RibbonMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load();
	}

	private void load() {
		LayoutInflater.from(getContext()).inflate(R.layout.rbm_menu, this, true);
		rbmListView = (ListView) findViewById(R.id.rbm_listview);
		rbmListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Field initializers run before the constructor body, so adapter and menuItems already
		// exist when load() runs.
		rbmListView.setAdapter(adapter);
		rbmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null) {
					// id comes from getItemId, so it is the item's android:id; taps before a
					// callback is set are dropped.
					callback.RibbonMenuItemClick((int) id);
				}
			}
		});
	}

	public void setMenuClickCallback(iRibbonMenuCallback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the items of a menu resource: android:id, android:title (text or string) and
	 * android:icon.
	 */
	public void setMenuItems(int menu) {
		// Clearing first makes a second call replace the rows instead of appending to them.
		menuItems.clear();
		XmlResourceParser xpp = getResources().getXml(menu);
		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "item".equals(xpp.getName())) {
					RibbonMenuItem item = new RibbonMenuItem();
					// An item without android:id gets 0.
					item.id = xpp.getAttributeResourceValue(ANDROID_NS, "id", 0);
					int titleRes = xpp.getAttributeResourceValue(ANDROID_NS, "title", 0);
					// A title such as @string/name yields a resource id and is looked up; plain
					// text yields 0, so the raw attribute is used, which is null when absent.
					item.title = titleRes != 0 ? getResources().getString(titleRes) : xpp.getAttributeValue(ANDROID_NS, "title");
					item.icon = xpp.getAttributeResourceValue(ANDROID_NS, "icon", 0);
					menuItems.add(item);
				}
				// End tags and non-item tags fall through to here and are skipped.
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e("RibbonMenuView", "unable to read the menu", e);
		} finally {
			// Items parsed before a failure stay in the list.
			xpp.close();
		}
		// Without this the list keeps showing the old rows.
		adapter.notifyDataSetChanged();
	}

	static class RibbonMenuItem {
		int id;
		String title;
		int icon;
	}

	private final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position).id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only inflates when there is no recycled row to reuse.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.rbm_item, parent, false);
			}
			RibbonMenuItem item = menuItems.get(position);
			((TextView) convertView.findViewById(R.id.rbm_item_text)).setText(item.title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.rbm_item_icon);
			// The members row shows the avatar in preference to its resource icon; rows with no
			// icon use GONE so the text takes the space.
			if (item.id == R.id.d100_members && PlayersActivity.instance != null
					&& PlayersActivity.instance.avatarDrawable != null) {
				icon.setImageDrawable(PlayersActivity.instance.avatarDrawable);
				icon.setVisibility(View.VISIBLE);
			} else if (item.icon != 0) {
				icon.setImageResource(item.icon);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			return convertView;
		}
	};
}
