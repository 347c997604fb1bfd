/*
 * Loads config.properties from this class's package once, at class initialization, and exposes
 * BASE_URL_ and LOG_LEVEL_. Any missing file, read error or missing key falls back to the
 * defaults.
 */
package jp.maru.mrd.wall.mediation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

abstract class Config {

	protected static final String BASE_URL_;
	protected static final int LOG_LEVEL_;
    public static final String VERSION = "1.0.0";
	
	protected static final String LOG_TAG_ = "jp.maru.mrd.wall.mediation";
	protected static final String BASE_URL_DEFAULT = "http://mediation.adwall.example/";
	protected static final int LOG_LEVEL_DEFAULT = 0;
	
	static {
		InputStream is = null;
		Properties prop = new Properties();
		try {
			is = Config.class.getResourceAsStream("config.properties");
			// A missing resource yields a null stream whose load throws; the catch leaves prop
			// empty.
			prop.load(is);
		}
		catch (Exception e) {
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		String stringValue = null;
		
		// base url
		stringValue = prop.getProperty("BASE_URL");
		if (stringValue == null)
			stringValue = BASE_URL_DEFAULT;
		BASE_URL_ = stringValue;
		
		// log level
		int logLevel = LOG_LEVEL_DEFAULT;
		stringValue = prop.getProperty("LOG_LEVEL");
		if (stringValue != null) {
			try {
				int value = Integer.parseInt(stringValue);
				// A non-numeric or negative LOG_LEVEL keeps 0; any value above 0 turns on the
				// debug logging in this package.
				if (value >= 0)
					logLevel = value;
			} catch (NumberFormatException e) {}
		}
		LOG_LEVEL_ = logLevel;
	}
}
