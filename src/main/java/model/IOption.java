/*
 * Supplies arrays and a type, and receives coded value updates per TQOptionItem.
 */
package model;

public interface IOption {
	
	int[] getPs();
	String[] getUs();
	int getOptionType();
	
	void onValueUpdate(int code, String value, TQOptionItem item);
	
}
