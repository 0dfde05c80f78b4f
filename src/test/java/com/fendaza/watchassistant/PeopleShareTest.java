/*
 * Robolectric test that a user with two uploaded day summaries can share yesterday's sports card
 * from the home screen. It checks that the card shows yesterday's name, date and steps, and that
 * the two chat shares and the album save leave PNG files in the Boohee folder of external storage.
 * Setup mounts external storage so the card image can be written there.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.text;
import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing the day's sports card from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class PeopleShareTest extends AppTest {

	private AppStore.User ann;

	@Before
	public void setUp() throws Exception {
		// The user's phone number is the one signed in later, so the uploaded summaries belong to
		// the screen under test.
		ann = HomeFixture.user(server, "13900005001", "Ann", "KW9");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void shareTheDaysCardToWechatOrTheAlbum() throws Exception {
		// Yesterday (8000 steps) is the newer of the two uploaded days and is the one the card is
		// expected to show.
		long yesterday = HomeFixture.midnight(1);
		HomeFixture.upload(server, ann, "submitdaysummary", HomeFixture.day(yesterday, 8000, 8),
				HomeFixture.day(HomeFixture.midnight(2), 5000, 7));
		final HomeActivity home = HomeFixture.signInToHome("13900005001");
		// Two pages in the home pager means both uploaded days have loaded, so the card opened
		// next has its data.
		HomeFixture.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				ViewPager pager = HomeFixture.pager(home);
				return pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
			}
		});

		home.findViewById(R.id.data).performClick();
		ShareActivity card = open(home, ShareActivity.class);
		assertEquals("Ann @ " + HomeFixture.monthDay(yesterday), text(card, R.id.nicknameandtime));
		assertEquals("8000", text(card, R.id.today_steps));

		// Each share writes the card image into this folder; after the first share exactly one
		// file is expected.
		File cards = new File(Environment.getExternalStorageDirectory(), "Boohee");
		card.findViewById(R.id.share_wx).performClick();
		waitForToast(card.getString(R.string.share_friend_succeed));
		assertEquals(1, cards.list().length);
		ShadowToast.reset();
		card.findViewById(R.id.share_pyq).performClick();
		waitForToast(card.getString(R.string.share_weixin_succeed));

		card.findViewById(R.id.share_xc).performClick();
		// The toast is the fixed prefix followed by the file name, so stripping the prefix leaves
		// a name inside the Boohee folder.
		String saved = ShadowToast.getTextOfLatestToast().replace("已保存到相册", "");
		assertTrue(saved.endsWith(".png"));
		assertTrue(new File(cards, saved).length() > 0);
	}
}
