package model;

/**
 * For full search module
 *
 */
public interface ISearchListener {

	/**
	 * Called when the full search data has loaded.
	 */
	public void onSearchDataLoaded();
}
