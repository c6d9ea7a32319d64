/*
 * Gives each test a new library server and points the app's request and login urls at it. It also
 * turns check mode off, marks storage as mounted, turns Wi-Fi on and sets the IssueHandler and
 * N2GBillingHandler singleton fields to null, so the next me() or getInstance() builds a new
 * object. The server is stopped after each test. Helpers set the network state, idle the main
 * looper and wait on conditions. The app does its work on its own threads and posts results back
 * to the main looper, so tests must keep idling it.
 */
package com.dravatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.server.LibraryServer;
import com.mobiders.lib.LogoActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Every test runs against its own library server stand-in on this machine, with storage mounted,
 * Wi-Fi on and the app's singletons new.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
	protected LibraryServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = LibraryServer.start();
		DEFINE.DEF_REQUEST_URL = server.requestUrl();
		DEFINE.DEF_LOGIN_REQUEST_URL = server.loginUrl();
		DEFINE.DEF_PRETEST_REQUEST_URL = server.loginUrl();
		// With check mode off, StoreAdapter hides the request button on every row.
		DEFINE.DEF_CHECK_APP = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wifi();
		// The field names are looked up by string, so renaming either field makes this throw
		// NoSuchFieldException.
		clear(IssueHandler.class, "_instance");
		clear(N2GBillingHandler.class, "instance");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// Setting with a null receiver works only because both fields are static.
		field.set(null, null);
	}

	protected void wifi() {
		network(true, true);
	}

	protected void mobile() {
		network(false, true);
	}

	protected void offline() {
		network(false, false);
	}

	private void network(boolean wifiOn, boolean mobileOn) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, wifiOn);
		NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, mobileOn);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wi-Fi wins as the active network, then mobile; with neither, the active network is null.
		// For example, mobile() leaves Wi-Fi disconnected and makes mobile the active network.
		shadowOf(cm).setActiveNetworkInfo(wifiOn ? wifi : mobileOn ? mobile : null);
	}

	private static NetworkInfo info(int type, boolean on) {
		// Arguments are the detailed state, the network type, subtype 0, available true and the
		// plain state, with both states following the on flag.
		return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on the app's own threads. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is ten seconds. The condition is checked only after an idle, so any work
		// already posted runs before each check.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// The short sleep gives the app's worker threads time to post more work before the
			// next idle.
			Thread.sleep(20);
		}
	}

	protected AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the launcher and waits until it shows the server's update notice. */
	protected LogoActivity launchUntilNotice() throws InterruptedException {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// If the server names the same version as the app, LogoActivity opens the store without a
		// notice and this times out.
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		return logo;
	}

	/**
	 * Does on the test thread what LogoActivity's worker does before opening the store: it loads
	 * page 1 and syncs the stored list.
	 */
	protected void loadFirstPage() {
		IssueHandler.me().setPageCount(context, 1);
		IssueHandler.me().synchronizeDBList(context);
	}
}
