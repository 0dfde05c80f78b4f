package com.fendaza.watchassistant;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.bluefay.core.BLHttp;
import com.fendaza.host.AppServer;
import com.fendaza.host.Session;
import com.fendaza.until.HttpChannel;

import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

/** What the people tests do on the screens: open a tab, tap a menu, find a list row, ask as another phone. */
final class PeopleScreens {

	private PeopleScreens() {
	}

	/** Signs the user in (password 123456) and shows the main screen's tab of this tag; its screen. */
	static Activity tab(String phone, String tag) {
		return WatchTests.tab(WatchTests.logIn(phone), tag);
	}

	/** Taps an item of the popup menu last shown (SelectPicPopupWindow). */
	static void menu(int itemId) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(itemId).performClick();
	}

	/** The row view of a list item (after the list's header rows), scrolled to and laid out; null while the list has no such row. */
	static View row(ListView list, int item) {
		int position = item + list.getHeaderViewsCount();
		if (list.getAdapter() == null || position >= list.getCount() - list.getFooterViewsCount()) {
			return null;
		}
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Waits for the list to show the item's row. */
	static View rowOf(final ListView list, final int item) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return row(list, item) != null;
			}
		});
		return row(list, item);
	}

	/** What another user's phone asks the server: a GET, or a POST when body is given; the reply. */
	static String otherPhone(AppServer server, String call, String body) {
		String url = server.url() + call;
		return body == null ? HttpChannel.getInstance().get(url, null) : BLHttp.post1(url, body);
	}
}
