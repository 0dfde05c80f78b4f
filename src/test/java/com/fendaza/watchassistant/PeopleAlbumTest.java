/*
 * Drives the picture strip on the user's own edit screen from end to end against the test server.
 * setUp registers Ann, marks external storage as mounted and installs MomentsTest.Pictures as the
 * "media" content provider with its recorded paths cleared, so that the capture flow gets a
 * content URI. The test goes from the Me tab to Ann's own page and then to the edit screen. It
 * adds a picture through CameraActivity and checks that the store holds one album entry whose URL
 * serves a JPEG, then removes the picture with a long press. touch synthesises taps and long
 * presses on cells by child index, and waitForCells polls with Session.waitFor because the strip
 * changes only after server round trips.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.PeopleScreens.tab;
import static com.fendaza.watchassistant.WatchTests.back;
import static com.fendaza.watchassistant.WatchTests.open;
import static com.fendaza.watchassistant.WatchTests.tapOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The album strip of one's own page: a picture from the camera goes up, a long press takes it down. */
@RunWith(RobolectricTestRunner.class)
public class PeopleAlbumTest extends AppTest {

	/**
	 * The only registered user; the test reads her album list from the store, under the store's
	 * lock.
	 */
	private AppStore.User ann;

	@Before
	public void setUp() throws Exception {
		ann = Session.register(server, "13900004001", "Ann");
		// From here on, Robolectric's shadow reports external storage as mounted for the app's
		// picture path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Pictures keeps its paths in a static list that outlives a test; starting empty is what
		// the expected .../media/1 capture URI below relies on.
		MomentsTest.Pictures.paths.clear();
		Robolectric.setupContentProvider(MomentsTest.Pictures.class, "media");
	}

	@Test
	public void addPictureFromCameraThenDeleteIt() throws Exception {
		Activity me = tab("13900004001", "me");
		OthersHomeActivity page = tapOpen(me, R.id.my_header_ll, OthersHomeActivity.class);
		ChangeImformationActivity edit = tapOpen(page, R.id.change_info, ChangeImformationActivity.class);
		final AdapterView<?> strip = (AdapterView<?>) edit.findViewById(R.id.changeimfor_horizon_listview);
		// With no pictures yet, the strip holds only its add cell.
		waitForCells(strip, 1);

		// A tap on cell 0, which is the add cell while the album is empty, opens the camera screen
		// tagged with pictype "myalbum".
		touch(strip, 0, false);
		CameraActivity camera = open(edit, CameraActivity.class);
		assertEquals("myalbum", camera.getIntent().getStringExtra("pictype"));
		// Picks the first item of the chooser dialog that the camera screen shows; the
		// image-capture request checked next comes from this choice.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = Shadows.shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(Uri.parse("content://media/external/images/media/1"), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The test acts as the camera app: it writes a real 1280×960 JPEG to the file that
		// Pictures serves for that URI, then returns RESULT_OK.
		File photo = MomentsTest.Pictures.scanned;
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Shadows.shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		back(edit, camera);
		// Two cells now: the new picture and the add cell.
		waitForCells(strip, 2);

		AppStore.Album album;
		// Server threads change the store, so reads take its lock.
		synchronized (server.store()) {
			assertEquals(1, ann.albums.size());
			album = ann.albums.get(0);
		}
		// The camera screen's result intent carries the new album's id under "albumid".
		assertEquals(album.albumId, Shadows.shadowOf(camera).getResultIntent().getLongExtra("albumid", 0));
		InputStream in = new URL(album.picUrl).openStream();
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the picture URL serves the uploaded JPEG
		// bytes.
		assertEquals(0xff, in.read());
		assertEquals(0xd8, in.read());
		in.close();

		// a long press on the add cell deletes nothing
		touch(strip, 1, true);
		// Runs any pending main-thread work before the count is checked, so a deletion started by
		// that press would already show.
		ShadowLooper.idleMainLooper();
		assertEquals(2, strip.getAdapter().getCount());
		// The picture now sits at cell 0 and the add cell at cell 1; holding on cell 0 removes it
		// and leaves one cell.
		touch(strip, 0, true);
		waitForCells(strip, 1);
		synchronized (server.store()) {
			assertTrue(ann.albums.isEmpty());
		}
	}

	/** A finger on cell i of the strip: a tap, or held for a long press. */
	private static void touch(View strip, int i, boolean hold) {
		// This is a child index, not an adapter position; the two agree here because waitForCells
		// waits until every item has a child view.
		View cell = ((AdapterView<?>) strip).getChildAt(i);
		// getLeft and getTop are relative to the strip, which is the coordinate space that
		// dispatchTouchEvent on the strip expects.
		float x = cell.getLeft() + cell.getWidth() / 2f;
		float y = cell.getTop() + cell.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		// Both events share this downTime so that they form one gesture.
		strip.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold) {
			// Advances the main looper's clock by one second, past the long-press timeout, so the
			// long-press callback fires while the finger is still down.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		// Taken after the idle, so the up event's time reflects the hold.
		long up = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(time, up, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Waits for the strip to show count cells (the pictures and the add cell). */
	private static void waitForCells(final AdapterView<?> strip, final int count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Checks the child count as well as the adapter count, because touch finds cells
				// through getChildAt.
				return strip.getAdapter() != null && strip.getAdapter().getCount() == count && strip.getChildCount() == count;
			}
		});
	}
}
