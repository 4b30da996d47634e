package data;

/**
 * socket receive data read write interface
 */
public interface IPool {
	/**
	 * read data from socket pool
	 * @return	byte[]
	 */
	public byte[] readPool();
	
	/**
	 * write data to socket pool
	 * @param bytes
	 * @param len
	 */
	public void writePool(byte[] bytes, int len);
	
	void destroy();
}
