/*
 * Declares the UI operations other code calls to show tips, messages and connection errors, and to
 * start login.
 */
package misc;

public interface IUI {
	
	public void showTip(int mask, int timeout);
	public void showTip(String additionalTip, int timeout);
	public void showMsg(String  msg);
	public void showWarnning(String msg);
    public void showConnInfoDialog(int errorCode);
    public void clearReTryFlags();
	public void login();
	public String getLastLoginHost();
}
