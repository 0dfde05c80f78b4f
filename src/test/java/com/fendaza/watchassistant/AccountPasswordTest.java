/*
 * Covers the forgot-password path from the login screen. It asks for an SMS code on
 * GetCodeActivity, and RegisterActivity then opens titled 修改密码 to take the code from
 * server.smsCode and the new password twice. After the change finishes, its result is handed back
 * by hand to the code screen. A final Session.logIn proves the new password works.
 */
package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Forgot password: a new password through an SMS code, then logging in with it. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest extends AppTest {

	@Test
	public void forgotPasswordSetsNewPasswordThatLogsIn() {
		AppStore.User user = Session.register(server, "13900000021", "Eve");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		Activity getCode = WatchTests.open(login, GetCodeActivity.class);
		((EditText) getCode.findViewById(R.id.userID)).setText("13900000021");
		getCode.findViewById(R.id.get_code).performClick();
		final Activity change = WatchTests.open(getCode, RegisterActivity.class);
		assertEquals("修改密码", ((TextView) change.findViewById(R.id.title)).getText().toString());
		((EditText) change.findViewById(R.id.verify_code)).setText(server.smsCode("13900000021"));
		((EditText) change.findViewById(R.id.registerpw1)).setText("n3wpass");
		((EditText) change.findViewById(R.id.registerpw2)).setText("n3wpass");
		change.findViewById(R.id.register_next).performClick();
		// The change is answered asynchronously, so the test waits until the screen finishes
		// itself.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return change.isFinishing();
			}
		});
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		ShadowActivity shadowChange = Shadows.shadowOf(change);
		// Robolectric does not deliver activity results on its own, so change's result code and
		// intent are given to getCode here; that is what makes getCode finish.
		Shadows.shadowOf(getCode).receiveResult(change.getIntent(), shadowChange.getResultCode(),
				shadowChange.getResultIntent());
		assertTrue(getCode.isFinishing());
		assertFalse(login.isFinishing());
		// Changing the password binds no user; 0 means none is signed in.
		assertEquals(0, User.getBindFFUserId(RuntimeEnvironment.getApplication()));

		Session.logIn("13900000021", "n3wpass");
		assertEquals(user.id, User.getBindFFUserId(RuntimeEnvironment.getApplication()));
	}
}
