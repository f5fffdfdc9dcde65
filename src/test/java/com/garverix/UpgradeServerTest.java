/*
 * Each test drives the app's server check end to end under Robolectric. The test broadcasts a
 * connectivity change, runs any UpgradeService the app starts by hand, then polls with await while
 * stepping the main looper until an outcome shows up: the offer dialog, the failure counters in
 * the SysParam preferences, the ad view's visibility, or an address callback. start() must run
 * before anything that calls serve(), because serve() takes its port from main's resources. stop()
 * closes any offer still showing and stops whichever server instance is current.
 */
package com.garverix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.garverix.utils.AddressResolver;
import com.garverix.utils.UpgradeService;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Upgrade, registration and address lookup against the local replacement server (stubs/localserver),
 * run in-process on the port of the app's server_address setting.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServerTest {
	/**
	 * A fresh folder is made for each test and deleted after it, so the APK and version.properties
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The download test compares the saved file with these bytes, which proves the app stored
	 * exactly what the server sent.
	 */
	private final byte[] apk = "APK bytes of 2.1".getBytes(StandardCharsets.UTF_8);
	private MainActivity main;
	private SharedPreferences prefs;
	private LocalServer server;
	/**
	 * Null until the first UpgradeService intent arrives; later intents reuse this controller, so
	 * every start command reaches the same service instance.
	 */
	private ServiceController<UpgradeService> upgrade;

	@Before
	public void start() throws Exception {
		main = Launch.mainScreen();
		prefs = main.getSharedPreferences("SysParam", 0);
		// The file name must match the ApkFile entry that serve() writes into version.properties.
		Files.write(dir.newFile("GarveRix21.apk").toPath(), apk);
		serve("2.1", LocalServer.DEFAULT_PLACES);
	}

	@After
	public void stop() {
		// offer() returns null when no confirm dialog is showing, so tests that end with no offer
		// skip the dismiss.
		Dialog dialog = offer();
		if (dialog != null) {
			dialog.dismiss();
		}
		server.stop();
	}

	/** (Re)starts the server offering version newVer, with the given place list. */
	private void serve(String newVer, String places) throws Exception {
		File version = new File(dir.getRoot(), "version.properties");
		// NewVer feeds the dialog title ("V" + NewVer) and VersionRemark becomes its message; the
		// file is rewritten on every call, so a later serve() replaces the earlier offer.
		Files.write(version.toPath(), ("NewVer=" + newVer + "\nApkFile=GarveRix21.apk\nVersionRemark=Faster maps\n")
				.getBytes(StandardCharsets.UTF_8));
		// The new server binds the same port, so the old one has to release it first.
		if (server != null) {
			server.stop();
		}
		server = new LocalServer(URI.create(main.getString(R.string.server_address)).getPort(), version.getPath(),
				places);
		server.start();
	}

	/** The network connects: the main screen starts the check, and the host runs the service. */
	private void connect() {
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the main looper lets the receiver handle the broadcast, so the service it starts
		// is already queued when runUpgradeService drains the queue.
		ShadowLooper.idleMainLooper();
		runUpgradeService();
	}

	private void runUpgradeService() {
		Intent intent;
		// getNextStartedService removes each intent it returns, so the loop ends once the queue is
		// empty; intents for other services are dropped.
		while ((intent = shadowOf(App.getInstance()).getNextStartedService()) != null) {
			if (UpgradeService.class.getName().equals(intent.getComponent().getClassName())) {
				upgrade = upgrade == null ? Robolectric.buildService(UpgradeService.class, intent).create()
						: upgrade.withIntent(intent);
				// Every call passes flags 0 and start id 1.
				upgrade.startCommand(0, 1);
			}
		}
	}

	/** Lets the request thread work and the main looper run (0.1 s a step) until done holds (30 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// The condition is checked once before any sleep, so a condition that already holds costs
		// no waiting.
		boolean held = done.getAsBoolean();
		// Each round sleeps 20 ms to give background threads time, then advances the looper clock
		// by 100 ms and runs whatever falls due, so delayed posts can fire as well.
		for (long end = System.nanoTime() + 30_000_000_000L; !held && System.nanoTime() < end;) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			held = done.getAsBoolean();
		}
		assertTrue(held);
	}

	/** Request threads that earlier tests left waiting, which this test's checks don't wait for. */
	private final Set<Thread> earlier = Launch.requestChains();

	/** Waits until the check's requests are all answered. */
	private void awaitRequests() throws InterruptedException {
		// The field earlier is filled when JUnit builds the test instance, before @Before runs. A
		// thread counts as finished if it already existed at that point or is no longer alive.
		await(() -> Launch.requestChains().stream().allMatch(t -> earlier.contains(t) || !t.isAlive()));
		// Runs any callbacks the finished threads posted to the main looper after their last
		// check.
		ShadowLooper.idleMainLooper();
	}

	/** The upgrade offer on screen (a confirm dialog), or null. */
	private static Dialog offer() {
		// The shown-dialogs list can still hold dialogs that were dismissed, so isShowing is
		// checked. The title view is what marks a dialog as the confirm dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.tv_confirm_title) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void failures(String date, int times) {
		// commit() writes synchronously, so the app sees these values when the check starts.
		prefs.edit().putString("RegFailDate", date).putInt("RegFailTimes", times).commit();
	}

	@Test
	public void newerVersionIsOfferedAndUpdateDownloadsIt() throws Exception {
		connect();
		await(() -> offer() != null);
		Dialog dialog = offer();
		assertEquals(main.getString(R.string.main_upgrade_title) + "V2.1", text(dialog, R.id.tv_confirm_title));
		assertEquals("Faster maps", text(dialog, R.id.tv_confirm_message));

		// Accepting closes the dialog and queues an UpgradeService intent, which the next line
		// runs.
		dialog.findViewById(R.id.bt_confirm_positive).performClick();
		assertFalse(dialog.isShowing());
		runUpgradeService();
		List<Intent> started = new ArrayList<Intent>();
		await(() -> {
			Intent next = shadowOf(App.getInstance()).getNextStartedActivity();
			// The ArrayList add always returns true, so it only records the intent. The wait ends
			// at the first VIEW intent, which is therefore the last one recorded.
			return next != null && started.add(next) && Intent.ACTION_VIEW.equals(next.getAction());
		});
		// The saved name is built from the version (GarveRix2.1.apk) and differs from the served
		// GarveRix21.apk.
		File file = new File(App.getAppDirectory(), "GarveRix2.1.apk");
		assertEquals(file.getPath(), started.get(started.size() - 1).getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void laterClosesTheOffer() throws Exception {
		connect();
		await(() -> offer() != null);
		Dialog dialog = offer();
		dialog.findViewById(R.id.bt_confirm_negative).performClick();
		assertFalse(dialog.isShowing());
		// Choosing Later starts no service.
		assertNull(shadowOf(App.getInstance()).getNextStartedService());
	}

	@Test
	public void refusedRegistrationIsCountedAndTheSameVersionIsNotOffered() throws Exception {
		// With 2.0 on offer, this check is expected to record one failure dated today and to show
		// no offer.
		serve("2.0", LocalServer.DEFAULT_PLACES);
		connect();
		awaitRequests();
		assertEquals(1, prefs.getInt("RegFailTimes", 0));
		assertEquals(App.formatNow("yyyy-MM-dd"), prefs.getString("RegFailDate", ""));
		assertNull(offer());
	}

	@Test
	public void aSecondRefusalTheSameDayIsNotCounted() throws Exception {
		// Three failures already stamped with today's date; after the check the count is still 3.
		failures(App.formatNow("yyyy-MM-dd"), 3);
		connect();
		awaitRequests();
		assertEquals(3, prefs.getInt("RegFailTimes", 0));
	}

	@Test
	public void theThirtiethDayOfRefusalsSwitchesAdsOnAndLosingTheNetworkHidesThem() throws Exception {
		// 29 failures dated on an earlier day. After the check the ad shows and DisplayAD is set,
		// yet the count stays at 29.
		failures("2000-01-01", 29);
		View ad = main.findViewById(R.id.tv_main_ad);
		connect();
		// Right after connect the ad is still hidden; it changes only once the request is answered
		// on a later looper turn.
		assertEquals(View.GONE, ad.getVisibility());
		await(() -> ad.getVisibility() == View.VISIBLE);
		assertTrue(prefs.getBoolean("DisplayAD", false));
		assertEquals(29, prefs.getInt("RegFailTimes", 0));
		// Without an active network, the next connectivity broadcast hides the ad again.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void unreachableServerCountsAsRefusedAndTheCheckIsTriedAgain() throws Exception {
		// With the server stopped, the check's requests fail and are counted as one failure.
		server.stop();
		connect();
		await(() -> prefs.getInt("RegFailTimes", 0) == 1);
		serve("2.1", LocalServer.DEFAULT_PLACES);
		// No new connect is sent. The offer appears because await advances looper time, so a retry
		// the app schedules can fire and reach the restarted server.
		await(() -> offer() != null);
	}

	@Test
	public void addressLookupIsAnsweredForTwoPlacesAndAnErrorReplyGivesNone() throws Exception {
		List<String> answers = new ArrayList<String>();
		new AddressQuery().requestAddress(39.91, 116.40, answers::add);
		await(() -> answers.size() == 1);
		new AddressResolver(main).requestAddress(-0.12, 51.50, answers::add);
		await(() -> answers.size() == 2);
		// An empty places file, which makes the server answer the next lookup with an error reply.
		File noPlaces = dir.newFile("noplaces.txt");
		serve("2.1", noPlaces.getPath());
		new AddressQuery().requestAddress(39.91, 116.40, answers::add);
		await(() -> answers.size() == 3);
		// The answers arrive in the order the three lookups were awaited; the error reply gives
		// null.
		assertEquals(Arrays.asList("Chang'an Avenue, Beijing, China", "Bridge Street, London, England, United Kingdom",
				null), answers);
	}
}
