/*
 * Fetches a tab-separated icon list over HTTP on a new thread and gives line i to the i-th handler
 * in insertion order, parsing each line into an IconContent with its decoded frames. mRefresh
 * posts itself again on the main looper before each load thread starts, so loads repeat until
 * stopLoading removes the pending callback. Handlers and delivered links are shared between
 * callers and load threads under this object's monitor, and processTouch later opens the stored
 * link.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the icon list of a media code (one icon a line: title, link, frame time in ms, image URLs,
 * tab-separated) off the main thread, gives the n-th icon to the n-th handler put, and loads it
 * again every refresh interval (seconds, timed on the main looper) while started.
 */
public class IconLoader<T> {

	private static final String LOG_TAG = "jp.maru.mrd";
	private static final String BASE_URL_DEFAULT = "http://icon.adwall.example/";
	private static final String BASE_URL;

	static {
		// When config.properties is absent, getResourceAsStream gives null, load throws and the
		// catch leaves prop empty, so the default base URL applies.
		Properties prop = new Properties();
		try (InputStream is = IconLoader.class.getResourceAsStream("config.properties")) {
			prop.load(is);
		} catch (Exception e) {
		}
		BASE_URL = prop.getProperty("BASE_URL", BASE_URL_DEFAULT);
	}

	private final String mUrl;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Insertion order decides which list line each key gets; putting an existing key again keeps
	 * its old position.
	 */
	private final Map<T, IconHandler<T>> mHandlers = new LinkedHashMap<T, IconHandler<T>>();
	/**
	 * Written only after an icon parsed, so a key has no link until then.
	 */
	private final Map<T, String> mLinks = new HashMap<T, String>();
	private int mRefreshInterval = 60;
	private boolean mStarted = false;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			// Rescheduling first keeps the period independent of load time: 60 gives a delay of
			// 60000 ms, and the long multiply avoids int overflow.
			mHandler.postDelayed(this, mRefreshInterval * 1000L);
			new Thread(new Runnable() {
				@Override
				public void run() {
					load();
				}
			}).start();
		}
	};

	public static boolean isValidMediaCode(String mediaCode) {
		return mediaCode != null && mediaCode.matches("[A-Za-z0-9]+");
	}

	public IconLoader(String mediaCode, Context context) {
		mUrl = BASE_URL + "icon/" + mediaCode;
		mContext = context;
	}

	/**
	 * Read at each reschedule, so a change applies from the next run on.
	 */
	public void setRefreshInterval(int seconds) {
		mRefreshInterval = seconds;
	}

	public synchronized void putIconHandler(T key, IconHandler<T> handler) {
		mHandlers.put(key, handler);
	}

	public synchronized void removeIconHandler(T key) {
		mHandlers.remove(key);
	}

	public synchronized void startLoading() {
		// A second chain of self-posting runs would double every load.
		if (mStarted) {
			return;
		}
		mStarted = true;
		// Runs on the caller's thread: the first load starts at once and the next is posted.
		mRefresh.run();
	}

	public synchronized void stopLoading() {
		mStarted = false;
		// Only the pending run is removed; a load thread already started still calls its handlers.
		mHandler.removeCallbacks(mRefresh);
	}

	public void processTouch(T key) {
		String link;
		synchronized (this) {
			link = mLinks.get(key);
		}
		if (link != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			// NEW_TASK allows mContext to be a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private void load() {
		ArrayList<Map.Entry<T, IconHandler<T>>> handlers;
		synchronized (this) {
			// Snapshot under the lock, so puts and removes during network work apply from the next
			// load.
			handlers = new ArrayList<Map.Entry<T, IconHandler<T>>>(mHandlers.entrySet());
		}
		try {
			URL listUrl = new URL(mUrl);
			ArrayList<String> lines = new ArrayList<String>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(listUrl.openStream(), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null; ) {
					lines.add(line);
				}
			}
			for (int i = 0; i < handlers.size(); i++) {
				T key = handlers.get(i).getKey();
				IconHandler<T> handler = handlers.get(i).getValue();
				// Surplus handlers are cleared: 3 lines and 8 handlers clear handlers 4 to 8.
				if (i >= lines.size()) {
					handler.iconLoaderClearContent(this, key);
					continue;
				}
				IconContent content;
				try {
					content = parse(listUrl, lines.get(i));
				} catch (Exception e) {
					// A bad line fails only its own handler; later ones are still served.
					Log.w(LOG_TAG, "Cannot load icon: " + lines.get(i) + " ;" + e);
					handler.iconLoaderDidFailToLoad(this, key);
					continue;
				}
				synchronized (this) {
					mLinks.put(key, content.mLink);
				}
				handler.iconLoaderDidReceiveContent(this, key, content);
			}
		} catch (IOException e) {
			// When the list cannot be read, no handler is called and the next scheduled run tries
			// again.
			Log.w(LOG_TAG, "Cannot load icon list: " + mUrl + " ;" + e);
		}
	}

	private static IconContent parse(URL listUrl, String line) throws IOException {
		// Fields are title, link, frame time in ms, then one image URL per frame: four URLs give
		// four frames.
		String[] fields = line.split("\t");
		Bitmap[] images = new Bitmap[fields.length - 3];
		for (int i = 0; i < images.length; i++) {
			// Relative image URLs resolve against the list URL.
			try (InputStream is = new URL(listUrl, fields[3 + i]).openStream()) {
				images[i] = BitmapFactory.decodeStream(is);
			}
			// decodeStream gives null for undecodable data; the IOException makes load report this
			// icon as failed.
			if (images[i] == null) {
				throw new IOException("not an image: " + fields[3 + i]);
			}
		}
		return new IconContent(fields[0], new URL(listUrl, fields[1]).toString(), Integer.parseInt(fields[2]), images);
	}
}
