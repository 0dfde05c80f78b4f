/*
 * Exercises registration: asking for an SMS code on GetCodeActivity, then typing the code and the
 * password twice on RegisterActivity. Tests read the real code from server.smsCode and check the
 * store with userByPhone. The happy path runs from the launcher and ends on TabMainActivity with
 * every earlier screen finishing. Other tests cover a phone already taken and empty or wrong
 * input. askCode() and fill() are shared helpers, and askCode either opens the code screen from a
 * given activity or builds it as the launcher would.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Registering with phone, SMS code and password, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// activities get their own context, so that a receiver is handed the activity that registered it
		System.setProperty("robolectric.createActivityContexts", "true");
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide, so clearing this keeps it from reaching later test
		// classes run in the same JVM.
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void registerFromLauncherOpensMainScreen() {
		Activity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
		first.findViewById(R.id.register_btn).performClick();
		Activity getCode = askCode(first, "13900000001");
		Activity register = open(getCode, RegisterActivity.class);
		fill(register, server.smsCode("13900000001"), "secret1", "secret1");
		register.findViewById(R.id.register_next).performClick();
		// The intent register started; registering also signs in, so the main screen comes next.
		Intent main = started(register);

		assertEquals(TabMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFinishing());
		assertTrue(getCode.isFinishing());
		assertTrue(register.isFinishing());
		AppStore.User user = server.store().userByPhone("13900000001");
		assertEquals("secret1", user.password);
		// No nickname is typed, so the stored one is the app's default fastfox_user string.
		assertEquals(first.getString(R.string.fastfox_user), user.nickname);
		assertEquals(user.id, User.getBindFFUserId(first));
		assertEquals(user.nickname, User.getBindNickname(first));
	}

	@Test
	public void registeredPhoneGetsNoCode() {
		Session.register(server, "13900000002", "Ann");
		Activity getCode = askCode(null, "13900000002");
		// The check that the phone exists is answered asynchronously, so any toast marks the
		// answer.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(getCode.getString(R.string.phone_already_exist), ShadowToast.getTextOfLatestToast());
		// A null code shows no SMS was sent for this phone.
		assertNull(server.smsCode("13900000002"));
		assertNull(Shadows.shadowOf(getCode).getNextStartedActivity());
	}

	@Test
	public void emptyOrWrongCodeDoesNotRegister() {
		Activity getCode = askCode(null, "13900000003");
		Activity register = open(getCode, RegisterActivity.class);
		// The code is empty but the passwords are filled, so the toast asks for the code.
		fill(register, "", "secret1", "secret1");
		register.findViewById(R.id.register_next).performClick();
		assertEquals("请输入您的验证码", ShadowToast.getTextOfLatestToast());
		// With every field empty, the password toast wins, so an empty password is reported ahead
		// of an empty code.
		fill(register, "", "", "");
		register.findViewById(R.id.register_next).performClick();
		assertEquals("请输入您的密码", ShadowToast.getTextOfLatestToast());

		String code = server.smsCode("13900000003");
		// Picks a code sure to differ from the real one: if the server sent 0000 it types 1111,
		// otherwise 0000.
		fill(register, code.equals("0000") ? "1111" : "0000", "secret1", "secret1");
		register.findViewById(R.id.register_next).performClick();
		// A wrong code is refused only by the server, so the test waits for the failure toast.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return "注册失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(register.isFinishing());
		assertNull(server.store().userByPhone("13900000003"));
		// Nothing is stored on the server and no user is bound locally.
		assertEquals(0, User.getBindFFUserId(register));
	}

	/** GetCodeActivity as opened from the launcher (or from from, when given) with phone typed and sent. */
	private Activity askCode(Activity from, String phone) {
		Activity getCode;
		// With no launcher, the screen is built directly with the "startType" extra set to "ddd".
		if (from == null) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetCodeActivity.class);
			intent.putExtra("startType", "ddd");
			getCode = Robolectric.buildActivity(GetCodeActivity.class, intent).setup().get();
		} else {
			getCode = open(from, GetCodeActivity.class);
		}
		((EditText) getCode.findViewById(R.id.userID)).setText(phone);
		// Sending the phone triggers the server's SMS step; callers wait on its outcome
		// themselves.
		getCode.findViewById(R.id.get_code).performClick();
		return getCode;
	}

	private static void fill(Activity register, String code, String password1, String password2) {
		((EditText) register.findViewById(R.id.verify_code)).setText(code);
		((EditText) register.findViewById(R.id.registerpw1)).setText(password1);
		((EditText) register.findViewById(R.id.registerpw2)).setText(password2);
	}
}
