/*
 * Ties a list of layout views to an IconLoader keyed by Integer index and fills them as the loader
 * reports content. Calls must run in order: the constructor, then setupIconLoader, then
 * setLoadedCallback, then addIcon once per view, then start. After that come stop/start and
 * finally release. Each added LinearLayout gets a click listener that forwards its index to the
 * loader and a press animation, and it is registered as the handler for that index. When content
 * for an index arrives, the UI thread sets the matching layout's image, animated if there are
 * several frames, and its title. The first delivery also fires the loaded callback once.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;

public class MrdAstaWallIconAd implements IconHandler<Integer> {
	
	/**
	 * Held weakly so this object does not keep the activity alive.
	 */
	private WeakReference<Activity> mActRef;
	private Context mContext;
	
	private IconLoader<Integer> mIconLoader;
	
	private String mMediaCode;
	/**
	 * Next index to assign; it also equals the number of handlers registered, which release uses.
	 */
	private int mIconCount;
	
	private int refreshInterval;
	
	/**
	 * List positions match handler indices because both are appended in the same addIcon call.
	 */
	private ArrayList<LinearLayout> mIconLayouts;
	private Runnable mLoadedCallback;
	
	public MrdAstaWallIconAd (Activity act, Context context, String mediaCode, int interval) {
		
		mActRef = new WeakReference<Activity>(act);
		mContext = context;
		mMediaCode = mediaCode;
		refreshInterval = interval;
	}
	
	public void setLoadedCallback(Runnable callback) {
		mLoadedCallback = callback;
	}
	
	public void setupIconLoader() {
		mIconCount = 0;
		mIconLoader = null;
		
		// Runs at once when called on the UI thread; otherwise the loader is created later, and
		// addIcon returns early until it exists.
		mActRef.get().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mIconLoader = new IconLoader<Integer>(mMediaCode, mContext);
				mIconLoader.setRefreshInterval(refreshInterval);
			}
		});
	}
	
	private void startAlphaAnime(View v, float fromAlpha, long duration) {
	     AlphaAnimation alpha = new AlphaAnimation(fromAlpha, fromAlpha);
	     alpha.setDuration(duration);
	     alpha.setFillAfter(false);
	     v.startAnimation(alpha);
	 }
	
	public void addIcon(View resourceItem) {
		
		// Views that are not LinearLayouts are ignored and use up no index.
		if (mIconLoader == null || resourceItem == null || !(resourceItem instanceof LinearLayout)) {
			return;
		}

		final LinearLayout resource = (LinearLayout)resourceItem;
		final int index = mIconCount;
		
		resource.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mIconLoader != null) {
					mIconLoader.processTouch(index);
				}
			}
		});
		
		resource.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the view's own handling still
				// runs and the click listener fires after the press animation starts.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView iv = (ImageView)v.findViewWithTag("iconImage");
					if (iv != null) {
						startAlphaAnime(iv, 0.5f, 1000);
					}
				}
				return false;
			}
		});
		
		if (mIconLayouts == null) {
			mIconLayouts = new ArrayList<LinearLayout>();
		}
		mIconLayouts.add(resource);
		
		// Registered before the increment, so indices run from 0 to mIconCount-1.
		mIconLoader.putIconHandler(mIconCount, this);
		mIconCount++;
	}
	
	/**
	 * After release, start and stop do nothing and addIcon returns early until setupIconLoader is
	 * called again.
	 */
	public void release() {
		if (mIconLoader != null) {
			mIconLoader.stopLoading();
		
			for (int i=0; i<mIconCount; i++) {
				mIconLoader.removeIconHandler(i);
			}
		}
		mIconLoader = null;
		mIconLayouts = null;
		mIconCount = 0;
		mLoadedCallback = null;
	}
	
	public void start() {
		if (mIconLoader != null) {
			mIconLoader.startLoading();
		}
	}
	
	public void stop() {
		if (mIconLoader != null) {
			mIconLoader.stopLoading();
		}
	}
	
	@Override
	public void iconLoaderDidFailToLoad(IconLoader<Integer> loader,
			Integer index) {
	}
	
	@Override
	public void iconLoaderDidReceiveContent(IconLoader<Integer> loader,
			final Integer index, final IconContent content) {
		
        // Loader callbacks may arrive off the UI thread, so view updates are posted.
        mActRef.get().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Skips content after release or for an index that has no layout.
				if (mIconLayouts == null || mIconLayouts.size() <= 0 || index >= mIconLayouts.size()) {
					return;
				}
				
				LinearLayout resource = mIconLayouts.get(index);
		
				
				if (resource != null) {
					
					ImageView iv = (ImageView)resource.findViewWithTag("iconImage");
					
					if (iv != null) {
						// Each frame lasts its delay minus the previous frame's delay, e.g. delays
						// 100, 250, 400 give frame durations of 100, 150 and 150.
						if (content.getImageCount() > 1) {
							AnimationDrawable animation = new AnimationDrawable();
							int oldMs = 0;
							for(int i = 0; i<content.getImageCount(); i++) {
								BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), content.getImageAt(i));
								animation.addFrame(bd, content.getDelayAt(i)-oldMs);
								oldMs = content.getDelayAt(i);
							}
							animation.setOneShot(false);
							iv.setImageDrawable(animation);
							animation.start();
						} else {
							// Single-image content uses getIcon rather than the frame list.
							iv.setImageBitmap(content.getIcon());
						}
					}
					
					TextView tv = (TextView)resource.findViewWithTag("title");
					if (tv != null) {
						tv.setText(content.getTitle());
					}
				}
			}
		});

        // The callback is cleared before it runs, so it fires only for the first content
        // delivered, on the caller's thread.
        if (mLoadedCallback != null) {
        	Runnable callback = mLoadedCallback;
        	mLoadedCallback = null;
        	callback.run();
        }
	}
	
	@Override
	public void iconLoaderClearContent(IconLoader<Integer> loader,
			Integer index) {
	}
}
