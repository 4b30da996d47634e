/*
 * Callbacks for no or finished HeadLine lists, story text, search outcome and register sending.
 */
package model;

import java.util.List;

public interface INewsModelListener {
	
	public void onNewsHeadlineNone();
	public void onNewsHeadlineEnd(List<HeadLine> data);

	public void onNewsStory(String story);
	
	public void onSearchFound();
	public void onSearchNotFound();

	public void onSendRegister();	
}
