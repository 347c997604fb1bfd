/*
 * Fetches the mediation settings from Config.BASE_URL_ plus mediation/<code>/a on a background
 * thread, retrying with growing delays. It parses each line into a WallEntry and sums their
 * weights. showWall then draws a weighted random entry and opens that provider's wall. For ast
 * that is MrdAstaWallActivity, for gamefeat the GameFeat controller, and for applipromotion
 * WallWebViewActivity with HTML. startLoading must be called first and takes effect only once per
 * instance. Results are swapped in under the object's lock.
 */
package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.maru.mrd.IconLoader;
import jp.maru.mrd.astawall.MrdAstaWallActivity;

public class WallMediationLoader {

	private static final String PROVIDER_AST = "ast";
	private static final String PROVIDER_GAMEFEAT = "gamefeat";
	private static final String PROVIDER_APPLIPROMOTION = "applipromotion";

	private final String _mediaCode;
	
	private final String _urlString;
	
	private boolean _isStarted = false;
	
	/**
	 * Sum of the accepted entries' weights; while it is 0, before settings arrive or if none were
	 * accepted, showWall reports no settings.
	 */
	private int _maxWeightPosition = 0;
	
	private ArrayList<WallEntry> _entries = new ArrayList<WallEntry>();
	
	private GamefeatController _gfController;

	private Random random = new Random();
	
	public WallMediationLoader(String mediaCode) {
		// parameter check
		if (! IconLoader.isValidMediaCode(mediaCode))
			throw new IllegalArgumentException("Incorrect mediaCode was given " + mediaCode);
		_mediaCode = mediaCode;
		
		StringBuilder sb = new StringBuilder(Config.BASE_URL_);
		sb.append(String.format("mediation/%s/a", _mediaCode));
		_urlString = sb.toString();
	}

	/**
	 * Start to load mediation's settings.
	 * Returns setting is started.
	 * If loading has already started, this method ignores and returns false.
	 **/
	public synchronized boolean startLoading(final Activity activity){

		if (activity == null) {
			throw new IllegalArgumentException("Activity must be not null.");
		}
		
		// _isStarted is never reset, so later calls return false even after loading finished.
		if (_isStarted) {
			Log.w(Config.LOG_TAG_, "Already loading is started.");
			return false;
		}

		_isStarted = true;
		
		if (Config.LOG_LEVEL_ > 0) {
			Log.d(Config.LOG_TAG_, "start loading settings.");
		}
		
		// load settings off the main thread
		Runnable task = new Runnable() {
			@Override
			public void run() {
				InputStreamReader isr = null;
				// Built locally and published only at the end through didFinishedStartTask, so
				// showWall never sees a list being filled.
				int maxWeightPosition = 0;
				ArrayList<WallEntry> entries = new ArrayList<WallEntry>();

				URL url = null;
				try {
					url = new URL(_urlString);
				} catch (MalformedURLException e1) {
					// invalid URL
					Log.e(Config.LOG_TAG_, "This URL is invalid. [url: " + _urlString + "]");
					return;
				}
				
				double trial = 0;
				// Starts at 0 so the first request is sent without waiting.
				long sleepInterval = 0;
				
				// retry until the settings are received
				while (true) {
					// sleep before each request
					try {
						Thread.sleep(sleepInterval);
					} catch (InterruptedException e) {
						// An interrupt ends retrying; the lists, still empty, are then published.
						break;
					}
					
					HttpURLConnection conn = null;
					try {
						conn = (HttpURLConnection)url.openConnection();
						if (Config.LOG_LEVEL_ > 0) {
							Log.d(Config.LOG_TAG_, "sending request");
						}
						int resCode = conn.getResponseCode();
						if (resCode == HttpURLConnection.HTTP_OK) {
							// ok
							// get body
							isr = new InputStreamReader(conn.getInputStream());
							StringBuilder sbResp = new StringBuilder();
							char[] buff = new char[512];
							// resCode is reused here as the count of characters read.
							while ( -1 != (resCode=isr.read(buff)) ){
								sbResp.append(buff, 0, resCode);
							}
							String[] entryStrings = sbResp.toString().split("\n");
							for (String entryStr : entryStrings) {
								if (Config.LOG_LEVEL_ > 0) {
									Log.d(Config.LOG_TAG_, "line = " + entryStr);
								}
								// A malformed line throws from WallEntry, which ends the loop
								// through the general catch below; entries parsed before it are
								// still published.
								WallEntry entry = new WallEntry(entryStr);
								String providerName = entry.getProviderName();
								
								// check gamefeatSDK
								if (PROVIDER_GAMEFEAT.equals(providerName)) {
									try {
										Class.forName("jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController");
										GamefeatController controller = new GamefeatController(); 
										if (controller.activate(activity)) {
											_gfController = controller;
										}
									} catch (ClassNotFoundException notFoundTargetClass) {
										Log.e(Config.LOG_TAG_, "Not found gamefeatSDK, please check SDK has been included.");
									}

									// check activated
									if (_gfController == null) {
										// skip this entry
										continue;
									}
									if (Config.LOG_LEVEL_ > 0) {
										Log.d(Config.LOG_TAG_, "success created gamefeatSDK.");
									}
								}
								
								// otherwise.
								int weight = entry.getWeight();
								// For example, lines with weights 3 and 1 give a total of 4.
								maxWeightPosition += weight;
								
								// don't worry about duplication of wall id 
								entries.add(entry);
							}
							// finished
							break;
						}
						else {
							if (Config.LOG_LEVEL_ > 0) {
								Log.w(Config.LOG_TAG_, "cannot receive mediation setting file. [url: " + _urlString + "]");
							}
						}
					}
					catch (IOException e) {
						// error, retry
						_handleException(e);
					}
		    	    catch (Exception e) {
		    	    	// error, give up
		    	    	_handleException(e);
		    	    	break;
		    	    }
		    	    finally {
		    	    	if (isr != null) {
			    	    	try {
								isr.close();
							} catch (IOException e) {
								Log.e(Config.LOG_TAG_, "" + e.getStackTrace());
							}
		    	    	}
		    	    	if (conn != null) {
		    	    		conn.disconnect();
		    	    	}
		    	    }
					
					// calculate for exponential retry
					if (sleepInterval <= 300000) {
						// Waits run 1s, 2s, 4s and so on up to 256s, then one step to 512s. That
						// is above 300000 ms, so the interval stays at 512s from then on.
						sleepInterval = (int)Math.pow(2, trial) * 1000;
						trial++;
					}
				
				}
				
				didFinishedStartTask(entries, maxWeightPosition);
				
				if (Config.LOG_LEVEL_ > 0) {
					Log.v(Config.LOG_TAG_, "succeeded to get the settings");
				}
			}
		};
        // The single-thread executor's shutdown lets this one task finish and then frees the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
		
		return true;
	}
	
	private void _handleException(Exception e) {
		Log.w(Config.LOG_TAG_, "Exception on load:" + _urlString + " ;" + e.getMessage());
		if (Config.LOG_LEVEL_ > 0)
			e.printStackTrace();
	}

	/**
	 * Shares the lock with showWall, so both fields change together as seen by it.
	 */
	private synchronized void didFinishedStartTask(ArrayList<WallEntry> entries, int weight) {
		_entries = entries;
		_maxWeightPosition = weight;
	}
	
	public synchronized Boolean showWall(Activity activity) {
		if (!_isStarted) {
			Log.w(Config.LOG_TAG_, "'startLoading' method is not called.");
			return false;
		}
		
		if (activity == null) {
			throw new IllegalArgumentException("Activity must be not null.");
		}
		
		if (_maxWeightPosition > 0) {
			// key lies in [0, total) and the first entry whose running weight exceeds it is
			// chosen. With weights 3 and 1, keys 0 to 2 pick the first and key 3 picks the second,
			// while zero-weight entries are never picked.
			int key = random.nextInt(_maxWeightPosition);
			
			int tmpWeight = 0;
			
			for (WallEntry entry : _entries) {
				tmpWeight += entry.getWeight();
				String providerName = entry.getProviderName();
				
				if (key < tmpWeight) {
					if (PROVIDER_AST.equals(providerName)) {
						Intent i = new Intent(activity, MrdAstaWallActivity.class);
						i.putExtra("id", _mediaCode);
						activity.startActivity(i);
						
					} else if (PROVIDER_GAMEFEAT.equals(providerName)) {
						// With no controller nothing is shown, yet the method still returns true.
						if (_gfController != null) {
							_gfController.showWall(activity, entry.getParam(0));
						}
						
					} else if (PROVIDER_APPLIPROMOTION.equals(providerName)) {
						Intent i = new Intent(activity, WallWebViewActivity.class);
						// The first parameter of the line is passed as the "html" extra.
						i.putExtra("html", entry.getParam(0));
						activity.startActivity(i);
					}

					// executed
					return true;
				}
			}
			Log.w(Config.LOG_TAG_, "The given mediation config doesn't match server's one.");
			return false;
		}
		Log.w(Config.LOG_TAG_, "Not found mediation settings.");
		return false;
	}
}
