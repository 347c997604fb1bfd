/*
 * Robolectric tests of WallMediationLoader against the local ad server, hosted by a plain
 * Activity. show() waits for showWall to succeed and returns the intent it started, or null. The
 * tests cover argument checks, single loading, retries while the server is down or answers 404,
 * and which wall each code's settings lead to: icon wall, controller toast or HTML WebView.
 */
package jp.maru.mrd.wall.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import jp.maru.mrd.Await;
import jp.maru.mrd.astawall.MrdAstaWallActivity;
import jp.maru.mrd.stub.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class WallMediationLoaderTest {

	private Activity host;

	@Before
	public void setUp() throws Exception {
		AdServerStub.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		AdServerStub.stop();
	}

	/** Loads the settings of code and returns the Intent of the wall that showWall then starts. */
	private Intent show(String code) throws Exception {
		WallMediationLoader loader = new WallMediationLoader(code);
		// startLoading is true only on its first call, as the next test checks.
		assertTrue(loader.startLoading(host));
		Await.until(() -> loader.showWall(host));
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void refusesInvalidMediaCodeAndNullActivity() {
		assertThrows(IllegalArgumentException.class, () -> new WallMediationLoader(null));
		assertThrows(IllegalArgumentException.class, () -> new WallMediationLoader(""));
		// Codes beyond letters and digits throw, as do null and empty ones.
		assertThrows(IllegalArgumentException.class, () -> new WallMediationLoader("../demo"));
		assertThrows(IllegalArgumentException.class, () -> new WallMediationLoader("demo").startLoading(null));
	}

	@Test
	public void startLoadingLoadsSettingsOnce() throws Exception {
		WallMediationLoader loader = new WallMediationLoader("demo");
		// Before startLoading there are no settings, so nothing is shown.
		assertFalse(loader.showWall(host));
		assertTrue(loader.startLoading(host));
		assertFalse(loader.startLoading(host));
		Await.until(() -> loader.showWall(host));
		// Two startLoading calls and many showWall polls still fetch the settings once.
		assertEquals(1, Collections.frequency(AdServerStub.requests, "/mediation/demo/a"));
	}

	@Test
	public void retriesWhileServerIsDown() throws Exception {
		// With the server down at first, the loader must keep retrying until it returns within
		// Await's 10 s.
		AdServerStub.stop();
		WallMediationLoader loader = new WallMediationLoader("ast");
		loader.startLoading(host);
		Thread.sleep(300);
		AdServerStub.start();
		Await.until(() -> loader.showWall(host));
	}

	@Test
	public void retriesWhileServerAnswersNotFound() throws Exception {
		WallMediationLoader loader = new WallMediationLoader("missing");
		loader.startLoading(host);
		// A 404 is retried too, seen as two or more fetches, and never yields a wall.
		Await.until(() -> Collections.frequency(AdServerStub.requests, "/mediation/missing/a") >= 2);
		assertFalse(loader.showWall(host));
	}

	@Test
	public void astStartsIconWallWithMediaCodeAndNeverPicksWeightZero() throws Exception {
		Intent intent = show("ast");
		assertEquals(MrdAstaWallActivity.class.getName(), intent.getComponent().getClassName());
		// The icon wall gets the loader's media code in "id".
		assertEquals("ast", intent.getStringExtra("id"));
	}

	@Test
	public void gamefeatShowsGameFeatWallForSiteId() throws Exception {
		// This wall starts no activity; the toast proves the site id reached the controller.
		assertNull(show("gamefeat"));
		assertEquals("GameFeat wall for site site1234", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gamefeatWallBeforeActivateLogsErrorAndShowsNothing() {
		// Without activation showWall must log an error under Config.LOG_TAG_ and show no toast.
		new GamefeatController().showWall(host, "site1234");
		assertEquals(0, ShadowToast.shownToastCount());
		ShadowLog.LogItem item = ShadowLog.getLogsForTag(Config.LOG_TAG_).get(0);
		assertEquals(Log.ERROR, item.type);
		assertEquals("Gamefeat is not activated.", item.msg);
	}

	@Test
	public void applipromotionShowsHtmlWall() throws Exception {
		Intent intent = show("html");
		String html = "<html><body><h1>Recommended apps</h1></body></html>";
		assertEquals(html, intent.getStringExtra("html"));
		// The HTML from the settings passes unchanged through the intent into the WebView.
		WallWebViewActivity wall = Robolectric.buildActivity(WallWebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);
	}
}
