/*
 * Robolectric tests of the icon wall activity against the local ad server, started before and
 * stopped after each test. Each test opens the wall with a media code in the "id" extra, waits for
 * the progress bar to go, then finds views by resource name and icon parts by their "title" and
 * "iconImage" tags. They cover layout per orientation, titles and animation frames, a failed icon,
 * tap and close handling, and reloading only while resumed.
 */
package jp.maru.mrd.astawall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import jp.maru.mrd.Await;
import jp.maru.mrd.stub.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class MrdAstaWallActivityTest {

	private ActivityController<MrdAstaWallActivity> controller;
	private MrdAstaWallActivity wall;

	@Before
	public void setUp() throws Exception {
		AdServerStub.start();
	}

	@After
	public void tearDown() {
		AdServerStub.stop();
	}

	/** Opens the wall as WallMediationLoader does and waits until it is no longer loading. */
	private void open(String code) throws Exception {
		// setup() runs create, start and resume, so loading has begun when it returns.
		controller = Robolectric.buildActivity(MrdAstaWallActivity.class, new Intent().putExtra("id", code)).setup();
		wall = controller.get();
		Await.until(() -> view("mrd_asta_wall_progressbar").getVisibility() == View.GONE);
	}

	private View view(String id) {
		return wall.findViewById(wall.getResources().getIdentifier(id, "id", wall.getPackageName()));
	}

	private ImageView image(int slot) {
		return (ImageView) view("mrd_asta_wall_icon" + slot).findViewWithTag("iconImage");
	}

	private String title(int slot) {
		return ((TextView) view("mrd_asta_wall_icon" + slot).findViewWithTag("title")).getText().toString();
	}

	/**
	 * The server keeps every requested path until stop clears it.
	 */
	private int iconListLoads() {
		return Collections.frequency(AdServerStub.requests, "/icon/demo");
	}

	@Test
	public void showsIconsInPortraitLayout() throws Exception {
		open("demo");
		assertEquals(View.GONE, view("mrd_asta_wall_loading").getVisibility());
		assertTrue(view("mrd_asta_wall_title").getBackground() instanceof GradientDrawable);
		// Portrait puts slots 1 and 8 under different parents; the landscape test expects one
		// parent.
		assertNotSame(view("mrd_asta_wall_icon1").getParent(), view("mrd_asta_wall_icon8").getParent());
		// Titles come from a load thread after the progress bar hides, so wait for them.
		Await.until(() -> title(3).length() > 0);
		assertEquals("Red Circle", title(1));
		assertEquals("Blue Square", title(2));
		assertEquals("Flip Triangle", title(3));
		assertEquals("", title(4));
		assertEquals(48, ((BitmapDrawable) image(2).getDrawable()).getBitmap().getWidth());
		AnimationDrawable animation = (AnimationDrawable) image(3).getDrawable();
		assertTrue(animation.isRunning());
		assertEquals(2, animation.getNumberOfFrames());
		// A two-image icon becomes a running two-frame animation; frame 1 must last 500 ms.
		assertEquals(500, animation.getDuration(1));
		assertNull(image(4).getDrawable());
	}

	@Test
	@Config(qualifiers = "land")
	public void usesLandscapeLayoutInLandscape() throws Exception {
		open("demo");
		assertSame(view("mrd_asta_wall_icon1").getParent(), view("mrd_asta_wall_icon8").getParent());
		Await.until(() -> title(1).equals("Red Circle"));
	}

	@Test
	public void iconWhoseImageFailsStaysEmpty() throws Exception {
		// The failing icon leaves slot 1 blank while slot 2 is still filled.
		open("broken");
		assertEquals("Blue Square", title(2));
		assertEquals("", title(1));
		assertNull(image(1).getDrawable());
	}

	@Test
	public void tapOpensIconLink() throws Exception {
		open("demo");
		Await.until(() -> title(2).length() > 0);
		view("mrd_asta_wall_icon2").performClick();
		// The tap starts ACTION_VIEW for the icon's link, resolved to an absolute URL.
		Intent intent = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://apps.adwall.example/blue-square", intent.getDataString());
	}

	@Test
	public void closeButtonAndBackKeyFinish() throws Exception {
		open("demo");
		((ViewGroup) view("mrd_asta_wall_title")).getChildAt(0).performClick();
		assertTrue(wall.isFinishing());
		// A fresh wall is needed because the first one is finishing.
		open("demo");
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void reloadsEveryIntervalWhileResumed() throws Exception {
		open("demo");
		assertEquals(1, iconListLoads());
		// An hour of looper time runs the pending refresh; the fetch happens on a thread, hence
		// the wait.
		ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
		Await.until(() -> iconListLoads() == 2);
		// Paused, an hour more of looper time plus a short sleep must bring no fetch.
		controller.pause();
		ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertEquals(2, iconListLoads());
		// Resuming loads again without waiting for the interval.
		controller.resume();
		Await.until(() -> iconListLoads() == 3);
		// After destroy no more fetches may happen either.
		controller.destroy();
		ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertEquals(3, iconListLoads());
	}
}
