package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tq.LoggedOnApp;
import com.tq.TQApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.QuoteServer;

/** The logon rules of the data layer (TQData, TQComm, TQPackParser) as its connection listeners see them. */
@RunWith(RobolectricTestRunner.class)
public class TQDataLogonTest {

	LoggedOnApp standIn;
	QuoteServer server;
	TQData data;
	final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		standIn = LoggedOnApp.serverOnly();
		server = standIn.server;
		TQApp app = (TQApp) RuntimeEnvironment.getApplication();
		data = new TQData(app, app);
		data.registerConnListener(new IConnListener() {
			void add(String e) {
				synchronized (events) {
					events.add(e);
				}
			}

			public void connFailed() { add("connFailed"); }
			public void logonFailed() { add("logonFailed"); }
			public void IOStarted() { add("IOStarted"); }
			public void connBroken() { add("connBroken"); }
			public void connSuccessed() { add("connSuccessed"); }
			public void doubleLogon() { add("doubleLogon"); }
		});
		data.start();
	}

	@After
	public void tearDown() throws Exception {
		data.destroy();
		standIn.close();
	}

	String events() {
		synchronized (events) {
			return String.join(",", events);
		}
	}

	void logon(int port, String id, String until) throws Exception {
		data.connect("127.0.0.1", port);
		data.logon(id);
		LoggedOnApp.waitFor(until, () -> events().endsWith(until));
	}

	/** HKK "LOGIN FAIL" fails the logon; with auto-retry off the link stays down. */
	@Test
	public void refusedIdFailsTheLogonAndIsNotRetried() throws Exception {
		logon(server.getPort(), "4711", "logonFailed");
		LoggedOnApp.run(1500);
		assertEquals("connSuccessed,logonFailed", events());
		assertTrue(server.loggedOnIds().isEmpty());
	}

	/** HDC from the server breaks the link, and the data layer connects and logs on again by itself. */
	@Test
	public void serverDisconnectIsBrokenThenLoggedOnAgain() throws Exception {
		logon(server.getPort(), "1002", "IOStarted");
		server.kick("1002");
		LoggedOnApp.waitFor("second IOStarted", () -> events().endsWith("connBroken,connSuccessed,IOStarted"));
		assertEquals(List.of("1002"), server.loggedOnIds());
	}
}
