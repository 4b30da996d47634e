/*
 * Keeps one TCP connection to a configurable host and port, runs a line-based logon handshake over
 * it, and forwards received bytes to a pool for parsing. A background thread, created with the
 * object, connects whenever its flag is set to F_INIT and then polls the socket, adding bytes to a
 * buffer that it and the caller share under a lock on that buffer. Outside code moves sockState
 * forward with reconnect, connect, connPassed, repeated logon calls and start, and it hands
 * incoming data on with read. Writes from outside go through the ISend writer to the same socket.
 * setICast, setIParse and setIPool must be called before logon, read or destroy, because those use
 * the collaborators without null checks.
 */
package data;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import misc.TQMisc;

public class TQComm {

	/**
	 * Values stored in sockState; the polling methods below and the error paths in the inner
	 * classes move between them.
	 */
	public static final int SOCK_CONN_DEAD = -7;
	public static final int SOCK_SERVER_DISCONN = -6;
	public static final int SOCK_RUN_ERROR = -5;
	public static final int SOCK_LOGON_FAIL = -4;
	public static final int SOCK_LOGON_PROCESSING = 3;
	public static final int SOCK_LOGON_SUCCEED = 4;
	public static final int SOCK_CONN_FAIL = -2;
	public static final int SOCK_START = -1;
	public static final int SOCK_INIT = 0;
	public static final int SOCK_CONN_PROCESSING = 1;
	public static final int SOCK_CONN_SUCCEED = 2;
	public static final int SOCK_RUN = 5;
	public static final int SOCK_CONN_SUSPEND = -8;
	public static final int SOCK_WAIT_ID = -9;
	/**
	 * Sets the starting capacity of the shared receive buffer and the size of the chunk array, so
	 * one poll takes at most 16384 bytes.
	 */
	public static final int READ_BUF_SIZE = 16384;
	/**
	 * With both limits at 1, a connect is tried once per request, and the first failed write marks
	 * the connection as broken.
	 */
	private static final int SOCK_CONN_RETRY_TIMES = 1;
	private static final int SOCK_WRITE_RETRY_TIMES = 1;

	private int sockState;
	private CommLogon commLogon;
	private CommWriter commWriter;
	private ConnDaemon daemon;
	private ICast icast;
	private IParse iparse;
	private IPool ipool;
	/**
	 * Read by the daemon thread when it connects, so setHostName only takes effect on the next
	 * reconnect.
	 */
	private String hostName = "server.example";
	private int portNo = 4200;

	public TQComm(IData idata) {
		setSockState(SOCK_INIT);
		daemon = new ConnDaemon();
		commLogon = new CommLogon();
		commWriter = new CommWriter();
	}

	/**
	 * Data still buffered is pushed to the pool first and false is returned without closing, so
	 * callers can repeat this call until it returns true, which means the buffer was empty and the
	 * socket is now closed.
	 */
	public boolean breakConn() {
		setSockState(SOCK_RUN_ERROR);
		if (read())
			return false;
		else {
			daemon.breakConn();
			return true;
		}
	}

	/**
	 * Mirrors the daemon flag into sockState; F_WAIT and F_INIT leave the state unchanged, so this
	 * is meant to be polled after reconnect.
	 */
	public void connect() {
		if (daemon.flag == 1)
			setSockState(SOCK_CONN_PROCESSING);
		else if (daemon.flag == 2)
			setSockState(SOCK_CONN_SUCCEED);
		else if (daemon.flag == -2)
			setSockState(SOCK_CONN_FAIL);
	}

	public void connPassed() {
		setSockState(SOCK_LOGON_PROCESSING);
		commLogon.reset();
		TQMisc.debugLogon("Logging on...");
	}

	/**
	 * The HDR message is sent before the daemon is told to stop, while the socket can still be
	 * open; the daemon thread then closes the socket itself when it leaves its loop.
	 */
	public void destroy() {
		icast.sendHDR();
		setSockState(SOCK_CONN_DEAD);
		daemon.destroy();
		commLogon.destroy();
		iparse.destroy();
		icast.destroy();
		ipool.destroy();
	}

	public int getSockState() {
		return sockState;
	}

	public ISend getISend() {

		if (commWriter == null)
			return null;
		else
			return commWriter;
	}

	public void HDCReceived() {

		// A disconnect notice only counts during normal running; during logon or after an error it
		// is ignored.
		if (getSockState() == SOCK_RUN) {
			setSockState(SOCK_SERVER_DISCONN);
			TQMisc.debugLogon("# Server disconnected.");
		}
	}

	public void HHIReceived() {
		commLogon.HHIReceived();
	}

	public void LoginFailedReceived() {
		commLogon.LoginFailedReceived();
	}

	public void WrongPasswordReceived() {
		commLogon.WrongPasswordReceived();
	}

	public void logon() {
		commLogon.logon();
	}

	public boolean read() {
		boolean isRead = false;
		// daemon.read returns -1 when empty, so getRead is only called when there are bytes;
		// getRead also takes any bytes that arrived in between.
		if (daemon.read() != -1) {
			byte[] buf = daemon.getRead();
			ipool.writePool(buf, buf.length);
			isRead = true;
		}
		return isRead;
	}

	/**
	 * Called from the daemon thread, about every 100 passes of its connected loop, that is roughly
	 * every five seconds given the 50 ms sleep.
	 */
	private void pingServer() {
		icast.sendHPG();
	}

	public void reconnect() {
		daemon.reconnect();
		setSockState(SOCK_INIT);
	}

	public void setICast(ICast inCast) {
		icast = inCast;
	}

	public void setIParse(IParse inParse) {
		iparse = inParse;
	}

	public void setIPool(IPool inPool) {
		ipool = inPool;
	}

	public void setSockState(int inSockState) {
		sockState = inSockState;
	}

	public void setSubscriberID(String inID) {
		commLogon.id = inID;
	}

	public void setHostName(String name, int port) {
		hostName = name;
		portNo = port;
	}

	public void start() {
		setSockState(SOCK_RUN);
	}

	/**
	 * Only failure states are parked as suspended; any other state is left as it is.
	 */
	public void suspend() {

		int state = getSockState();
		if (state == SOCK_CONN_FAIL || state == SOCK_LOGON_FAIL
				|| state == SOCK_RUN_ERROR)
			setSockState(SOCK_CONN_SUSPEND);
	}

	/**
	 * Connection worker thread whose flag goes F_WAIT (idle) to F_INIT (connect requested) to F_GO
	 * (connecting) and then to F_OK or F_FAIL; outer code reads flag directly in connect().
	 */
	private class ConnDaemon extends Thread {

		private final int F_INIT = 0;
		private final int F_GO = 1;
		private final int F_WAIT = -1;
		private final int F_OK = 2;
		private final int F_FAIL = -2;
		private final int READ_NO_DATA = -1;

		private Socket sock;
		private InputStream in;
		private OutputStream out;
		private int flag;
		private volatile boolean bExit;
		private ByteArrayOutputStream byOut;
		private byte[] readBuf;
		private long lastPing;
		private long noDataTimes;

		public ConnDaemon() {
			this.sock = null;
			this.in = null;
			this.out = null;
			this.flag = F_WAIT;
			bExit = false;
			byOut = new ByteArrayOutputStream(READ_BUF_SIZE);
			readBuf = new byte[READ_BUF_SIZE];
			lastPing = 0;
			noDataTimes = 0;
			// The thread starts at once but stays idle in F_WAIT until reconnect sets F_INIT.
			this.setPriority(Thread.MIN_PRIORITY + 1);
			this.start();
		}

		public void breakConn() {
			flag = F_FAIL;
			clear();
		}

		/**
		 * Close errors are swallowed; only sock is nulled, and in and out keep their closed
		 * streams until the next connect replaces them.
		 */
		private void clear() {

			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
			if (sock != null)
				try {
					sock.close();
				} catch (Exception e) {
				}
			sock = null;
		}

		private void connect() {

			faint(100);
			if (bExit)
				return;
			// Each attempt waits at most 3000 ms; on failure the half-open socket is closed and
			// sock stays null, which is how the result is detected below.
			for (int i = 0; !bExit && i < SOCK_CONN_RETRY_TIMES; i++) {
				try {
					sock = new Socket();
					sock.connect(new InetSocketAddress(hostName, portNo), 3000);
					TQMisc.debugLogon("Connecting... " + hostName);
					in = sock.getInputStream();
					out = sock.getOutputStream();
				} catch (Exception e) {
					e.getMessage();
					clear();
					sock = null;
				}
				if (bExit)
					return;
				faint(100);
				if (sock != null)
					break;
			}
			// The result is published only if flag is still F_GO. A reconnect or breakConn during
			// the attempt changes flag under the same lock, so a stale result is dropped and the
			// new request wins.
			synchronized (byOut) {
				if (flag != F_GO)
					return;
				if (sock != null) {
					flag = F_OK;
					TQMisc.debugLogon("Connect succeeded.");
				} else {
					flag = F_FAIL;
					TQMisc.debugLogon("Connect failed.");
				}
			}
		}

		public void destroy() {
			bExit = true;
		}

		private void faint() {
			faint(100);
		}

		private void faint(long millitime) {
			try {
				sleep(millitime);
			} catch (InterruptedException e) {
			}
		}

		private void innerRead() {

			int byteRead;
			int count;
			try {
				if (in.available() <= 0) {
					// Counts empty polls; 5*60*2*3 = 1800 polls in a row without data raise an
					// error, about 90 seconds at the 50 ms loop sleep.
					if (++noDataTimes > (5 * 60 * 2 * 3)) {
						noDataTimes = 0;
						throw new IOException();
					}
				} else {
					noDataTimes = 0;
					count = in.available();
					if (count > READ_BUF_SIZE)
						count = READ_BUF_SIZE;
					// Copies byte by byte, up to the bytes reported available and at most
					// READ_BUF_SIZE, taking the buffer lock for each byte.
					for (int i = 0; i < count; i++) {
						if ((byteRead = in.read()) == -1) {
							System.out.println("sock read end");
							break;
						}
						synchronized (byOut) {
							byOut.write(byteRead);
						}
					}
				}
			} catch (IOException e) {
				TQMisc.debugLogon("* sock read error: " + e.getMessage());
				// Only the outer sockState records the error; flag stays F_OK, so polling goes on
				// until outer code calls breakConn or reconnect.
				setSockState(SOCK_RUN_ERROR);
			}
		}

		private void innerRead2() {
			int count;
			try {
				if (in.available() <= 0) {
					if (++noDataTimes > (5 * 60 * 2 * 3)) {
						noDataTimes = 0;
						throw new IOException();
					}
				} else {
					noDataTimes = 0;
					// Reads only after available reported data, so one chunk of up to 16384 bytes
					// is appended under the lock.
					count = in.read(readBuf);
					synchronized (byOut) {
						byOut.write(readBuf, 0, count);
					}
				}
			} catch (IOException e) {
				TQMisc.debugLogon("* sock read error: " + e.getMessage());
				setSockState(SOCK_RUN_ERROR);
			}
		}

		private void innerRead3() {
			int byteRead;
			try {
				// Blocks on each read until the stream ends or fails.
				while ((byteRead = in.read()) != -1)
					synchronized (byOut) {
						byOut.write(byteRead);
					}
			} catch (IOException e) {
				TQMisc.debugLogon("* sock read error: " + e.getMessage());
				setSockState(SOCK_RUN_ERROR);
			}
		}

		/**
		 * flag is set to F_FAIL first so the loop and writeSocket stop using the socket while it
		 * is closed; the final F_INIT is set under the lock so a connect still running sees the
		 * change.
		 */
		public void reconnect() {
			flag = F_FAIL;
			clear();
			synchronized (byOut) {
				flag = F_INIT;
			}
		}

		public int read() {

			synchronized (byOut) {
				if (byOut.size() == 0)
					return READ_NO_DATA;
				else
					return byOut.size();
			}

		}

		public byte[] getRead() {

			synchronized (byOut) {
				// The copy and the reset happen under one lock, so no bytes appended by the daemon
				// are lost between them.
				byte[] buf = byOut.toByteArray();
				byOut.reset();
				return buf;
			}
		}

		/**
		 * Only the F_INIT and F_OK branches do work; every other flag just sleeps, so a failed
		 * connection waits for an outside reconnect.
		 */
		public synchronized void run() {

			for (; !bExit;) {
				if (flag == F_WAIT)
					faint(100);
				else if (flag == F_INIT) {
					flag = F_GO;
					connect();
					faint(100);
				} else if (flag == F_GO)
					faint(100);
				else if (flag == F_OK) {
					if (++lastPing >= 100) {
						pingServer();
						lastPing = 0;
					}
					innerRead2();
					faint(50);
				} else if (flag == F_FAIL)
					faint(100);
				else
					faint(100);

			}
			clear();
			in = null;
			out = null;
			sock = null;
			TQMisc.debugLogon("# Socket closed.");
		}

		public boolean writeSocket(byte[] key) {

			// Writing is allowed only while connected; a write error is logged and reported as
			// false without changing flag.
			if (flag != F_OK)
				return false;
			try {
				// Locking on sock keeps writes from the logon code and from the writer from
				// interleaving.
				synchronized (sock) {
					out.write(key);
					out.flush();
				}
				return true;
			} catch (Exception e) {
				TQMisc.debugLogon("* sock write error: " + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Logon state machine that does one step per logon call: greeting, then select, then sending
	 * "tqtp", then subscriber, then sending the ID, then waiting for HHI, then HNI. The parser
	 * calls HHIReceived to end the wait. LOGON_FAIL and LOGON_SUCCEED publish sockState again on
	 * every later call.
	 */
	private class CommLogon {

		private final int LOGON_INIT = 0;
		private final int LOGON_FAIL = -1;
		private final int LOGON_SUCCEED = 1;
		private final int LOGON_RECEIVE_SELECT = 2;
		private final int LOGON_SEND_SELECT = 3;
		private final int LOGON_RECEIVE_SUBSCRIBER = 4;
		private final int LOGON_SEND_PWD = 5;
		private final int LOGON_RECEIVE_HHI = 6;
		private final int LOGON_START = 11;
		private final int RETRY_TIMES = 30;

		private int state;
		private int tryNum;
		private String id = "SUBSCRIBER_ID_PLACEHOLDER";
		private boolean bExit;

		public CommLogon() {
			bExit = false;
		}

		/**
		 * Each waiting read uses one try; after tryNum rises from 30 to 31 the logon fails, and
		 * finding the expected text resets the count.
		 */
		private boolean checkRetry() {

			++tryNum;
			if (tryNum > RETRY_TIMES) {
				state = LOGON_FAIL;
				return false;
			} else
				return true;
		}

		public void destroy() {
			bExit = true;
			id = "";
		}

		public void logon() {

			if (bExit)
				return;

			// Right after reset, the first call only moves the state from LOGON_START to
			// LOGON_INIT.
			if (state == LOGON_START)
				state = LOGON_INIT;
			else if (state == LOGON_INIT)
				readInit();
			else if (state == LOGON_RECEIVE_SELECT) {
				Log.i("TQAndroid", "Received Select");
				writeSelect();
			} else if (state == LOGON_SEND_SELECT)
				readSubscriber();
			else if (state == LOGON_RECEIVE_SUBSCRIBER) {
				Log.i("TQAndroid", "Received Subscriber");
				writePWD();
			} else if (state == LOGON_SEND_PWD)
				readHHI();
			else if (state == LOGON_RECEIVE_HHI) {
				Log.i("TQAndroid", "Received HHI");
				writeHNI();
			} else if (state == LOGON_FAIL) {
				setSockState(SOCK_LOGON_FAIL);
				TQMisc.debugLogon("Logon failed.");
			} else if (state == LOGON_SUCCEED) {
				TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
				setSockState(SOCK_LOGON_SUCCEED);
				TQMisc.debugLogon("Logon succeeded.");
			} else
				setSockState(SOCK_LOGON_FAIL);
		}

		private void readHHI() {

			// No retry limit applies here; bytes go to the pool so the parser can see HHI or a
			// failure notice and call back into this class.
			int count = daemon.read();
			if (count > 0) {
				byte[] readByte = daemon.getRead();
				ipool.writePool(readByte, readByte.length);
			}
		}

		private void readInit() {

			// An empty ID fails at once, and destroy empties the ID.
			if (id.equals("")) {
				state = LOGON_FAIL;
				return;
			}
			if (!checkRetry())
				return;
			int count = daemon.read();
			if (count == -1)
				return;
			byte[] readByte = daemon.getRead();
			// All buffered bytes are taken, decoded with the platform charset and lowercased; a
			// reply with neither keyword is dropped. A "subscriber" prompt skips the select step.
			String reply = new String(readByte, 0, readByte.length).toLowerCase();
			if (reply.indexOf("select") != -1) {
				TQMisc.debugLogon("Received 'Select'");
				state = LOGON_RECEIVE_SELECT;
				tryNum = 0;
			} else if (reply.indexOf("subscriber") != -1) {
				TQMisc.debugLogon("Receive 'Subscriber'");
				state = LOGON_RECEIVE_SUBSCRIBER;
				tryNum = 0;
			}
		}

		private void readSubscriber() {

			if (!checkRetry())
				return;
			int count = daemon.read();
			if (count == -1)
				return;
			byte[] readByte = daemon.getRead();
			String subscriber = new String(readByte, 0, readByte.length).toLowerCase();
			if (subscriber.indexOf("subscriber") != -1) {
				TQMisc.debugLogon("Received 'Subscriber'");
				state = LOGON_RECEIVE_SUBSCRIBER;
				tryNum = 0;
			}
		}

		public void reset() {
			state = LOGON_START;
			tryNum = 0;
		}

		private void writeHNI() {

			// The state is set to failure before sending, so any send that does not succeed leaves
			// the logon failed.
			state = LOGON_FAIL;
			if (icast.sendHNI())
				state = LOGON_SUCCEED;
		}

		private void writePWD() {

			if (id.equals("")) {
				state = LOGON_FAIL;
				return;
			}
			TQMisc.debugLogon("Send ID.");
			if (icast.sendLOR(id))
				state = LOGON_SEND_PWD;
			else
				state = LOGON_FAIL;
		}

		private void writeSelect() {

			TQMisc.debugLogon("Send TQTP.");
			if (daemon.writeSocket("tqtp\r\n".getBytes()))
				state = LOGON_SEND_SELECT;
			else
				state = LOGON_FAIL;
		}

		public void HHIReceived() {
			TQMisc.debugLogon("Receive HHI.");
			state = LOGON_RECEIVE_HHI;
		}

		public void LoginFailedReceived() {
			state = LOGON_FAIL;
		}

		public void WrongPasswordReceived() {
			state = LOGON_FAIL;
		}
	}

	private class CommWriter implements ISend {

		/**
		 * Reset to 0 on any successful write; with a limit of 1, one failure moves the state from
		 * 0 to 1 and sets SOCK_RUN_ERROR.
		 */
		private int failCount = 0;

		public boolean isSocketReady() {
			// Ready means logon has finished and start was called; writeSocket itself checks only
			// the daemon flag.
			return getSockState() == SOCK_RUN;
		}

		public boolean writeSocket(byte[] send) {

			if (daemon.writeSocket(send)) {
				failCount = 0;
				return true;
			}
			if (++failCount >= SOCK_WRITE_RETRY_TIMES) {
				setSockState(SOCK_RUN_ERROR);
				failCount = 0;
			}

			return false;
		}
	}
}
