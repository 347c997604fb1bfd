package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the GameFeat SDK, which no registry serves: it only lets the mediation code run.
 * show() puts up a Toast naming the site id in place of the real wall.
 */
public class GameFeatAppController {

	public void activateGF(Context context, boolean a, boolean b, boolean c) {
	}

	public void show(Context context, String siteId) {
		Toast.makeText(context, "GameFeat wall for site " + siteId, Toast.LENGTH_LONG).show();
	}
}
