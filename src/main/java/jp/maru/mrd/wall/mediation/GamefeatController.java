/*
 * Wraps the GameFeat SDK controller. activate checks that the SDK class and the four-argument
 * activateGF method exist, then activates it and records success. showWall forwards to the SDK
 * only after a successful activate.
 */
package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

public class GamefeatController {
	private GameFeatAppController _gfAppController;
	private Boolean _isActivated = false;
	
	public boolean activate(Activity activity) {
		try {
			Class.forName("jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController");
			_gfAppController = new GameFeatAppController();
			// check the SDK provides the expected method
			_gfAppController.getClass().getMethod("activateGF", new Class[]{ Context.class, boolean.class, boolean.class, boolean.class });
			_gfAppController.activateGF(activity, false, false, false);
			_isActivated = true;
			return true;
		} catch (ClassNotFoundException notFoundTargetClass) {
			Log.e(Config.LOG_TAG_, "Not found gamefeatSDK, please check SDK has been included.");
		} catch (NoSuchMethodException noSuchMethod) {
			Log.e(Config.LOG_TAG_, "Error on activating gamefeat, please check the version of GamefeatSDK");
		} catch (Exception generalException) {
			Log.e(Config.LOG_TAG_, "Cannot be activate the gamefeat.", generalException);
		}

		// Every failure path ends here, so showWall will log and return without calling the SDK.
		_isActivated = false;
		return false;
	}
	
	public void showWall(Activity activity, String siteId) {
		if (!_isActivated) {
			Log.e(Config.LOG_TAG_, "Gamefeat is not activated.");
			return;
		}
		
		try {
			_gfAppController.show(activity, siteId);
		}
		catch (Exception generalException) {
			Log.e(Config.LOG_TAG_, "exception on GameFeatAppController", generalException);
		}
	}
}
