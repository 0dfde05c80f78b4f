/*
 * Checks that the launcher intent of this package resolves to LoginFirstActivity, and that its
 * three visible controls start LoginActivity, GetCodeActivity and UserAgreeActivity. The ids and
 * the expected classes sit in two parallel arrays, and each click is followed by reading the next
 * started intent.
 */
package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.fendaza.host.AppTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoginFirstActivityTest extends AppTest {

	@Test
	public void launcherShowsLoginRegisterAndAgreement() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The intent is limited to this package, so the first match must be the entry screen.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(LoginFirstActivity.class.getName(), found.get(0).activityInfo.name);

		Activity activity = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
		int[] ids = { R.id.login_btn, R.id.register_btn, R.id.user_agree };
		// The order must match the ids above: position i pairs a control with the screen it opens.
		Class<?>[] opens = { LoginActivity.class, GetCodeActivity.class, UserAgreeActivity.class };
		for (int i = 0; i < ids.length; i++) {
			View control = activity.findViewById(ids[i]);
			assertTrue(control.isShown());
			control.performClick();
			// getNextStartedActivity consumes the intent, so each loop round sees only the screen
			// its own click started.
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals(opens[i].getName(), started.getComponent().getClassName());
		}
	}
}
