/*
 * Reaches TQLogin as a user with no saved id would, by accepting the main menu's "set id" tip,
 * then types a host and id and follows each outcome. The outcomes are a logon to the local
 * QuoteServer, a refused id, a port where the connection fails and no network. The tests poll with
 * LoggedOnApp.waitFor and let time pass with LoggedOnApp.run before they check toasts, dialogs,
 * the server's logged-on ids and TQMisc's logon flag. The login screen starts while the menu is
 * only paused, and some failures are shown in the menu's dialogs.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tq.LoggedOnApp;
import com.tq.R;
import com.tq.TQAndroid;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.QuoteServer;

/** The login screen, reached as a new user reaches it (the "set id" tip on the main menu), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TQLoginTest {

	LoggedOnApp standIn;
	QuoteServer server;
	Context context;
	ActivityController<TQAndroid> menu;

	@Before
	public void setUp() throws Exception {
		standIn = LoggedOnApp.serverOnly();
		server = standIn.server;
		context = RuntimeEnvironment.getApplication();
		// launch starts the menu without logging on, so the id tip is there for openLogin.
		menu = standIn.launch();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() throws Exception {
		standIn.close();
	}

	/** OK on the main menu's "set id" tip opens TQLogin (over the menu, which stays started); the inputs are typed in. */
	TQLogin openLogin(String host1, String id) {
		// The tip is a DialogFragment found by its tag, and its positive button is what opens the
		// login screen.
		DialogFragment tip = (DialogFragment) menu.get().getSupportFragmentManager().findFragmentByTag("dialogIdNotSet");
		((AlertDialog) tip.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(TQLogin.class.getName(), intent.getComponent().getClassName());
		// The whole flag set must equal SINGLE_TOP, with no other flag added.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
		menu.pause();
		TQLogin login = standIn.start(TQLogin.class, intent).get();
		// Before any typing, the form shows the default host1 and three port choices.
		assertEquals("ra.tq.net", ((EditText) login.findViewById(R.id.host1)).getText().toString());
		assertEquals(3, ((Spinner) login.findViewById(R.id.spinnerPort)).getCount());
		((EditText) login.findViewById(R.id.host1)).setText(host1);
		((EditText) login.findViewById(R.id.host2)).setText("");
		((EditText) login.findViewById(R.id.id)).setText(id);
		return login;
	}

	static String fragmentText(FragmentActivity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null while the fragment is not added, so waitFor can poll on it; otherwise
		// returns the alert's message text.
		return f == null ? null : shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
	}

	/** Whether a dialog with this message has been shown. */
	static boolean shown(String message) {
		// Scans every dialog shown so far, not just the latest, because a later dialog may replace
		// it; String.valueOf turns a null message into a non-match.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	@Test
	public void loginWithKnownIdLogsOnAndCloses() throws Exception {
		String host = "127.0.0.1:" + server.getPort();
		TQLogin login = openLogin(host, "1001");
		EditText id = login.findViewById(R.id.id);
		CheckBox showPwd = login.findViewById(R.id.showpwd);
		// Show-password starts checked, so the id is in plain text; the two clicks mask it and
		// then unmask it.
		assertTrue(showPwd.isChecked());
		showPwd.performClick();
		assertTrue(id.getTransformationMethod() instanceof PasswordTransformationMethod);
		showPwd.performClick();
		assertFalse(id.getTransformationMethod() instanceof PasswordTransformationMethod);

		Button button = login.findViewById(R.id.login);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the click and an idle, the button reads LOGING and stays disabled, and a progress
		// dialog is titled with LOGING and the typed host.
		assertEquals(context.getString(R.string.LOGING), button.getText().toString());
		assertFalse(button.isEnabled());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.LOGING) + " " + host, shadowOf(progress).getTitle().toString());

		String ok = context.getString(R.string.lOGOK);
		// Done when the screen is finishing and the latest toast is lOGOK; the flag, the closed
		// progress, the server's ids and the saved host1 and id are checked after that.
		LoggedOnApp.waitFor("logon", () -> login.isFinishing() && ok.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(TQMisc.STATE_CONNECTED, TQMisc.getLogonFlag());
		assertFalse(progress.isShowing());
		assertTrue(server.loggedOnIds().contains("1001"));
		assertEquals(host, context.getSharedPreferences("TQAndroid", 0).getString("host1", null));
		assertEquals("1001", context.getSharedPreferences("TQAndroid", 0).getString("id", null));

		// Opened again from the menu's LOGIN cell: Logout logs off for good; Default, then Back, keep the default hosts.
		menu.resume();
		((GridView) menu.get().findViewById(R.id.myGridView)).performItemClick(null, 13, 13);
		menu.pause();
		ActivityController<TQLogin> controller = standIn.start(TQLogin.class,
				shadowOf(menu.get()).getNextStartedActivity());
		TQLogin again = controller.get();
		Button logout = again.findViewById(R.id.login);
		assertEquals(context.getString(R.string.LOGOUT), logout.getText().toString());
		logout.performClick();
		// The toast and the LOGIN label change at once; the server's side of the logoff is awaited
		// below.
		assertEquals(context.getString(R.string.TIP_LOGOUT), ShadowToast.getTextOfLatestToast());
		assertEquals(context.getString(R.string.LOGIN), logout.getText().toString());
		LoggedOnApp.waitFor("logoff", () -> server.loggedOnIds().isEmpty());
		// 1.5 s more with no id on the server shows that the logoff holds and no new logon
		// follows.
		LoggedOnApp.run(1500);
		assertTrue(server.loggedOnIds().isEmpty());
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());
		// Login with the id cleared: the tip, and no "Logging in" progress of the earlier logon.
		((EditText) again.findViewById(R.id.id)).setText("");
		// The same button, which now reads LOGIN, is pressed with an empty id.
		logout.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.IDCANTEMPTY), ShadowToast.getTextOfLatestToast());
		// The progress dialog from the first logon must not be showing again.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		again.findViewById(R.id.defaultbt).performClick();
		again.findViewById(R.id.back).performClick();
		assertTrue(again.isFinishing());
		controller.pause().stop();
		// Read after the screen is paused and stopped: Default then Back leave host1 and host2 at
		// their default names.
		assertEquals("ra.tq.net", context.getSharedPreferences("TQAndroid", 0).getString("host1", null));
		assertEquals("rb.tq.net", context.getSharedPreferences("TQAndroid", 0).getString("host2", null));
	}

	@Test
	public void refusedIdEndsInLoginFailed() throws Exception {
		// 999999 is an id that this server refuses.
		TQLogin login = openLogin("127.0.0.1:" + server.getPort(), "999999");
		Button button = login.findViewById(R.id.login);
		button.performClick();
		// The menu shows it (the main menu's watchdog may replace it with CONNECTBRK within 10 s).
		LoggedOnApp.waitFor("LOGFAIL", () -> shown(context.getString(R.string.LOGFAIL)) && button.isEnabled());
		// After the refusal, the flag reads not connected, the screen stays open with LOGIN, and
		// no id is on the server.
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());
		assertFalse(login.isFinishing());
		assertEquals(context.getString(R.string.LOGIN), button.getText().toString());
		assertTrue(server.loggedOnIds().isEmpty());
	}

	@Test
	public void deadHostEndsInConnectionFailed() throws Exception {
		// A port from LoggedOnApp.deadPort, on which the connection fails, as the CONNFAIL check
		// below shows.
		int dead = LoggedOnApp.deadPort();
		TQLogin login = openLogin("127.0.0.1:" + dead, "1001");
		login.findViewById(R.id.login).performClick();
		// Waits for the login screen's own "dialogConnFail" fragment and for the button to be
		// enabled again.
		LoggedOnApp.waitFor("CONNFAIL", () -> fragmentText(login, "dialogConnFail") != null && login.findViewById(R.id.login).isEnabled());
		assertEquals(context.getString(R.string.CONNFAIL), fragmentText(login, "dialogConnFail"));
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());
	}

	/** With no network, Login shows NETNOTAVL on the menu and starts nothing, nor the progress of the attempt before. */
	@Test
	public void loginWithoutNetworkOnlyShowsTheTip() throws Exception {
		int dead = LoggedOnApp.deadPort();
		TQLogin login = openLogin("127.0.0.1:" + dead, "1001");
		Button button = login.findViewById(R.id.login);
		button.performClick();
		// A failed attempt runs first, so there is an earlier attempt whose progress dialog must
		// not return below.
		LoggedOnApp.waitFor("CONNFAIL", () -> fragmentText(login, "dialogConnFail") != null && button.isEnabled());

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports the active network as disconnected Wi-Fi.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		((EditText) login.findViewById(R.id.host1)).setText("127.0.0.1:" + server.getPort());
		// host1 now points at the live server, so only the network state can stop this attempt.
		button.performClick();
		// One second passes; the tip must be shown and no id may have reached the server.
		LoggedOnApp.run(1000);
		assertTrue(shown(context.getString(R.string.NETNOTAVL)));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(context.getString(R.string.LOGIN), button.getText().toString());
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());
		assertTrue(server.loggedOnIds().isEmpty());
	}
}
