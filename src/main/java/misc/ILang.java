/*
 * Declares one no-argument updateLang method for implementers to provide.
 */
package misc;

public interface ILang {

	public void updateLang();
			
}
