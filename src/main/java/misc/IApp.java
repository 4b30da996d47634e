/*
 * Gives callers access to the app's IUI implementation.
 */
package misc;

public interface IApp {
	
	public IUI getIUI();
	
}
