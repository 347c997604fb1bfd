/*
 * Parses one tab-separated settings line into a provider name, an integer weight and optional
 * tab-separated parameters.
 */
package jp.maru.mrd.wall.mediation;

import android.util.Log;

/** 
 * This class parse it from TSV file.
 *
 */
public class WallEntry {
	private String _providerName;
	
	private int _weight;

	private String[] _params;
	
	public WallEntry(String lineString) {
		// Limit 3 keeps all parameters in the third part, e.g. "ast\t5" leaves _params null. A
		// line without a tab or with a non-numeric weight throws.
		String[] splited = lineString.split("\t", 3);
		_providerName = splited[0];
		_weight = Integer.parseInt(splited[1]);
		
		if (splited.length > 2) {
			_params = splited[2].split("\t");
		}
	}
	
	public String getProviderName() {
		return _providerName;
	}
	
	public int getWeight() {
		return _weight;
	}
	
	public String[] getParams() {
		return _params;
	}
	
	/**
	 * Returns null for an index past the end or when the line had no parameters.
	 */
	public String getParam(int key) {
		if (_params != null && _params.length > key) {
			return _params[key];
		}
		
		if (Config.LOG_LEVEL_ > 0) {
			Log.e(Config.LOG_TAG_, "The key("+String.valueOf(key)+") does not exist in _params");
		}
		return null;
	}
}
