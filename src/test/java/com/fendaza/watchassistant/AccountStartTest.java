/*
 * Covers the launcher screen. Its user-agreement button opens a WebView that shows the bundled
 * licience.htm asset as UTF-8 HTML. A user already signed in skips the launcher: it finishes at
 * once and TabMainActivity opens with five tabs on HomeActivity. That main screen then closes on
 * the FINISH_TAG_MAIN_ACTIVITY broadcast.
 */
package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.webkit.WebView;

import com.bluefay.core.BLFile;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The launcher: the user agreement, and going straight to the main screen when signed in. */
@RunWith(RobolectricTestRunner.class)
public class AccountStartTest extends AppTest {

	@Test
	public void agreementShowsLicence() throws Exception {
		Activity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
		first.findViewById(R.id.user_agree).performClick();
		Activity agree = WatchTests.open(first, UserAgreeActivity.class);
		ShadowWebView.LoadDataWithBaseURL shown = Shadows.shadowOf((WebView) agree.findViewById(R.id.user_agree))
				.getLastLoadDataWithBaseURL();
		// The shown HTML must equal the asset's bytes decoded as UTF-8 exactly, so any re-encoding
		// would fail here.
		assertEquals(new String(BLFile.getData(agree.getAssets().open("licience.htm")), "UTF-8"), shown.data);
		assertTrue(shown.data.contains("用户协议"));
		assertEquals("text/html", shown.mimeType);
	}

	@Test
	public void signedInStartGoesToMainScreenUntilLogout() throws Exception {
		Session.register(server, "13900000031", "Fay");
		Session.logIn("13900000031", "123456");
		Activity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
		// Being signed in, the launcher finishes during setup() without any click.
		assertTrue(first.isFinishing());
		TabActivity main = WatchTests.open(first, TabMainActivity.class);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);

		main.sendBroadcast(new Intent("com.fendaza.watchassistant.FINISH_TAG_MAIN_ACTIVITY"));
		// The broadcast is only delivered when the main looper runs, so it is idled before
		// checking.
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}
}
