package jp.maru.mrd;

/**
 * Receives what an IconLoader loads for the key it was put under.
 * The loader calls it from its loading thread.
 */
public interface IconHandler<T> {

	void iconLoaderDidReceiveContent(IconLoader<T> loader, T key, IconContent content);

	void iconLoaderDidFailToLoad(IconLoader<T> loader, T key);

	/**
	 * Sent when the list has fewer lines than there are handlers.
	 */
	void iconLoaderClearContent(IconLoader<T> loader, T key);
}
