/*
 * A host activity starts a WallMediationLoader, and the test polls showWall until a wall is shown,
 * then reports it by the path taken. No started intent means the SDK controller showed the wall as
 * a toast, an "html" extra means the WebView wall, and any other intent opens the icon wall, whose
 * settled titles and first tap target are printed.
 */
package jp.maru.mrd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.maru.mrd.Await;
import jp.maru.mrd.astawall.MrdAstaWallActivity;
import jp.maru.mrd.stub.AdServerStub;
import jp.maru.mrd.wall.mediation.WallMediationLoader;
import jp.maru.mrd.wall.mediation.WallWebViewActivity;

/**
 * A host app's part, run under Robolectric with the ad server stand-in: it loads the wall settings
 * of the media code given as -Dcode (default demo), shows a wall and prints what that wall shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	public static class HostActivity extends Activity {
		WallMediationLoader loader;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loader = new WallMediationLoader(System.getProperty("code", "demo"));
			loader.startLoading(this);
		}
	}

	@Test
	public void run() throws Exception {
		AdServerStub.start();
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// showWall is false until the settings arrive, so it is retried while the main looper
		// runs.
		Await.until(() -> host.loader.showWall(host));
		Intent intent = shadowOf(host).getNextStartedActivity();
		// No activity started: the controller library showed the wall by a toast.
		if (intent == null) {
			System.out.println("GameFeat wall: " + ShadowToast.getTextOfLatestToast());
		} else if (intent.hasExtra("html")) {
			Activity wall = Robolectric.buildActivity(WallWebViewActivity.class, intent).setup().get();
			// The WebView is the content frame's only child because WallWebViewActivity sets it as
			// the content view.
			WebView webView = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("HTML wall: " + shadowOf(webView).getLastLoadDataWithBaseURL().data);
		} else {
			MrdAstaWallActivity wall = Robolectric.buildActivity(MrdAstaWallActivity.class, intent).setup().get();
			View[] slots = new View[8];
			for (int i = 0; i < slots.length; i++) {
				slots[i] = wall.findViewById(wall.getResources().getIdentifier("mrd_asta_wall_icon" + (i + 1), "id", wall.getPackageName()));
			}
			// icons arrive one by one: print them once they stop changing
			Await.until(() -> titles(slots).length() > 0);
			// Titles that stay equal across half a second of looper work count as settled.
			String shown;
			do {
				shown = titles(slots);
				Thread.sleep(500);
				shadowOf(Looper.getMainLooper()).idle();
			} while (!shown.equals(titles(slots)));
			System.out.print("Icon wall:\n" + shown);
			// Slot 1 holds the first list line's icon, so its link is opened.
			slots[0].performClick();
			System.out.println("A tap on the first icon opens " + shadowOf(wall).getNextStartedActivity().getDataString());
		}
		AdServerStub.stop();
	}

	/**
	 * Empty slots add nothing; each title gets its own line, indented two spaces.
	 */
	private static String titles(View[] slots) {
		StringBuilder sb = new StringBuilder();
		for (View slot : slots) {
			CharSequence title = ((TextView) slot.findViewWithTag("title")).getText();
			if (title.length() > 0) {
				sb.append("  ").append(title).append('\n');
			}
		}
		return sb.toString();
	}
}
