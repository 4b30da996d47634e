package data;

/**
 * dataUpdate listener, callback method specification for data parse  
 * 
 */
public interface IDUPListener {
	
	/**
	 * update data
	 * @param nPosition				location array, optional value: IRB.RB_DUPi, IRB.RB_DUPT, IRB.RB_DUPN
	 * @param nField				the field that need to update
	 * @param szPseudoCode			symbol
	 * @param isLeftTrue			left part is true or false
	 * @param szRightHandText		right hand text
	 * @param szValue				field value that need to update
	 */
	void valueUpdated(int nPosition, int nField, String szPseudoCode, boolean isLeftTrue, String szRightHandText, String szValue);
}
