package jp.maru.mrd;

import android.graphics.Bitmap;

/**
 * One icon ad: its title, the link it opens and its frames, each shown frameTime ms.
 */
public class IconContent {

	private final String mTitle;
	final String mLink;
	private final int mFrameTime;
	private final Bitmap[] mImages;

	IconContent(String title, String link, int frameTime, Bitmap[] images) {
		mTitle = title;
		mLink = link;
		mFrameTime = frameTime;
		mImages = images;
	}

	public String getTitle() {
		return mTitle;
	}

	public Bitmap getIcon() {
		// Throws if the icon was built with no images.
		return mImages[0];
	}

	public int getImageCount() {
		return mImages.length;
	}

	public Bitmap getImageAt(int index) {
		return mImages[index];
	}

	/** Time in ms, from the first frame's start, at which frame index ends. */
	public int getDelayAt(int index) {
		// With frameTime 500, frame 0 ends at 500 ms and frame 1 at 1000 ms.
		return (index + 1) * mFrameTime;
	}
}
