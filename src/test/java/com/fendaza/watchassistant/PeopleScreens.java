package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bluefay.core.BLHttp;
import com.fendaza.host.AppServer;
import com.fendaza.host.Session;
import com.fendaza.until.HttpChannel;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the people tests do on the screens: follow a screen to the next, wait for a toast, tap a menu. */
final class PeopleScreens {

	private PeopleScreens() {
	}

	/** Signs the user in (password 123456) and shows the main screen's tab of this tag; its screen. */
	static Activity tab(String phone, String tag) {
		Activity login = Session.logIn(phone, "123456");
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, started(login)).setup().get();
		tabs.getTabHost().setCurrentTabByTag(tag);
		return tabs.getLocalActivityManager().getActivity(tag);
	}

	/** Waits for from to start an activity; returns its intent. */
	static Intent started(final Activity from) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return Shadows.shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	/** Waits for from to start an activity of type, and runs it with the intent it was given. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the view, then runs the screen it opens. */
	static <T extends Activity> T tapOpen(Activity on, int viewId, Class<T> type) {
		on.findViewById(viewId).performClick();
		return open(on, type);
	}

	/** Waits until a toast with this text shows. */
	static void toast(final String text) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the view is shown. */
	static void shown(final View view) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return view.isShown();
			}
		});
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

	/** Waits until the text view shows this text. */
	static void text(Activity screen, int id, final String text) {
		final TextView view = (TextView) screen.findViewById(id);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return view.getText().toString().equals(text);
			}
		});
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** What another user's phone asks the server: a GET, or a POST when body is given; the reply. */
	static String otherPhone(AppServer server, String call, String body) {
		String url = server.url() + call;
		return body == null ? HttpChannel.getInstance().get(url, null) : BLHttp.post1(url, body);
	}
}
