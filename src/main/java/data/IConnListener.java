package data;

/**
 * Registered through IData.registerConnListener and removed with unregisterConnListener.
 */
public interface IConnListener {
	/**
	 * socket connect successfully 
	 */
	void connSuccessed(); 
	
	/**
	 * socket connect failed
	 */
	void connFailed(); 
	
	/**
	 * socket connect broken
	 */
	void connBroken();
	
	/**
	 * login failed
	 */
	void logonFailed();
	
	/**
	 * login successfully at another phone, you are out
	 */
	void doubleLogon();
	
	/**
	 * login successfully, and start request data
	 */
	void IOStarted();
}
