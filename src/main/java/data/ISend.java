package data;

/**
 * socket send data interface
 */
public interface ISend {
	
	/**
	 * check socket ready
	 * @return
	 */
	public boolean isSocketReady();
	
	/**
	 * write data, send data to socket
	 * @param bytes
	 * @return
	 */
	public boolean writeSocket(byte[] bytes);
}
