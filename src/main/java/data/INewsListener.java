package data;

/**
 * news message callback interface

 */
public interface INewsListener {
	/**
	 * news headline listener, called first
	 * @param szCode
	 * @param szTime
	 * @param szHeadline
	 */
	public void onNewsHeadline(String szCode, String szTime, String szHeadline);
	
	/**
	 * news update listener
	 * @param szCode
	 * @param szTime
	 * @param szHeadline
	 */
	public void onUpdatedHeadline(String szCode, String szTime, String szHeadline);
	
	/**
	 * calling onNewsStory after successfully locate news
	 * @param szStory
	 */
	public void onNewsStory(String szStory);
	
	/**
	 * only one call of onNewsHeadlineEnd() and onNewsHeadlineNone() for each
	 */
	public void onNewsHeadlineEnd();
	
	/**
	 * only one call of onNewsHeadlineEnd() and onNewsHeadlineNone() for each
	 */
	public void onNewsHeadlineNone();
}
