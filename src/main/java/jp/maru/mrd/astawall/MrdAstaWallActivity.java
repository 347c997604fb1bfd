/*
 * Full-screen activity that shows a wall of icon ads. onCreate picks a portrait or landscape
 * layout and paints the title bar with a gradient. It then hands the "id" intent extra and up to
 * twenty icon views to a MrdAstaWallIconAd. The ad's loaded callback hides the loading views once
 * the first content arrives. onResume starts the ad, onPause stops it and onDestroy releases it,
 * while the back key and onClickClose both finish the activity.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MrdAstaWallActivity extends Activity {

	// Color of title bar background
	private final static int TITLE_DEFAULT_COLOR_START = 0xFF2FC7DB;
	private final static int TITLE_DEFAULT_COLOR_END   = 0xFF0F9BD9;
	
	// Max ICONs in wall.
	private final static int MAX_ICON = 20;
	
	// Layout file name
	private final static String LAYOUT_FILE_NAME_P = "mrd_asta_wall";
	private final static String LAYOUT_FILE_NAME_L = "mrd_asta_wall_l";

	
	private MrdAstaWallIconAd iconAd = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView, which is why the title and
        // fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        // Choose layout by orientation.
        String layoutName;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	layoutName = LAYOUT_FILE_NAME_L;
        } else {
        	layoutName = LAYOUT_FILE_NAME_P;
        }
        
        
        // Layouts and ids are resolved by name against getPackageName(), so they come from the
        // hosting app's resources; getIdentifier returns 0 when no such resource exists.
        int resourceId = getResources().getIdentifier(layoutName, "layout", getPackageName());
        setContentView(resourceId);

        setupTitleBar();
	    
        // android.R.id.content is the root container of the inflated layout; only its Context is
        // used by the icon ad.
        setupIconAd(findViewById(android.R.id.content));
    }

    /**
     * Its public (View) signature is the form a layout's android:onClick attribute requires.
     */
    public void onClickClose(View view) {
    	closeActivity();
    }
    
    private void closeActivity() {
    	finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	// The back key finishes the activity and reports the event as consumed; every other key
    	// goes to the default handling.
    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		closeActivity();
	    		handled = true;
	    		break;
	    	
	    	default:
	    		handled = super.onKeyDown(keyCode, event);
    	}
    	return handled;
    }


    private void setupTitleBar() {
    	
    	// Left-to-right gradient between the two title colors, applied to the view named
    	// mrd_asta_wall_title.
    	GradientDrawable drawable = new GradientDrawable(Orientation.LEFT_RIGHT,
	                                             new int[] {TITLE_DEFAULT_COLOR_START, TITLE_DEFAULT_COLOR_END});
    	
    	int rid = getResources().getIdentifier("mrd_asta_wall_title", "id", getPackageName());
    	View view = findViewById(rid);
    	view.setBackgroundDrawable(drawable);
    }

	private void stopLoading() {
        // The loaded callback is run by iconLoaderDidReceiveContent outside its UI runnable, so
        // the visibility changes are posted with runOnUiThread.
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	int rid = getResources().getIdentifier("mrd_asta_wall_loading", "id", getPackageName());
		    	View view = findViewById(rid);
		    	view.setVisibility(View.GONE);
		    	
		    	rid = getResources().getIdentifier("mrd_asta_wall_progressbar", "id", getPackageName());
		    	view = findViewById(rid);
		    	view.setVisibility(View.GONE);
			}
		});
	}
	
    private void setupIconAd(View parent) {
    	// WallMediationLoader.showWall puts its media code here; without the extra no ad is
    	// created and the loading views stay visible.
    	String adId = getIntent().getStringExtra("id");
    	if (adId != null) {
    		// Releases any earlier instance so its loader stops and its handlers are removed
    		// before being replaced.
    		if (iconAd != null) {
    			iconAd.release();
    		}
    		iconAd = new MrdAstaWallIconAd(this, parent.getContext(), adId, 3600);
    		// Called from onCreate on the UI thread, runOnUiThread inside setupIconLoader runs at
    		// once, so the loader exists before addIcon is called below.
    		iconAd.setupIconLoader();
    		iconAd.setLoadedCallback(new Runnable() {
				
				@Override
				public void run() {
					stopLoading();
				}
			});
    		
    		// Looks up mrd_asta_wall_icon1 to mrd_asta_wall_icon20 and skips missing ids or views;
    		// indices follow the added count, so if icon3 is missing, icon4 gets index 2.
    		for (int i=0; i<MAX_ICON; i++) {
    			int resourceId = getResources().getIdentifier("mrd_asta_wall_icon"+(i+1), "id", getPackageName());
    			if (resourceId != 0) {
    				View item = findViewById(resourceId);
    				if (item != null) {
    					iconAd.addIcon(item);
    				}
    			}
    		}
    		iconAd.start();
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (iconAd != null) {
    		iconAd.start();
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Loading is paused while hidden and resumed by onResume; release in onDestroy unregisters
    	// all handlers.
    	if (iconAd != null) {
    		iconAd.stop();
    	}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (iconAd != null) {
			iconAd.release();
		}
	}
}
