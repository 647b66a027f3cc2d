/*
 * Runs the SDK's network paths against a local HTTPS server process, started once for the class,
 * and collects each request line it prints into requests. A test marks the size of requests, acts,
 * and compares the lines seen since the mark with the expected order, so it can tell a config
 * fetch from a cached config or from no request at all. The server refuses every license and its
 * signatures never verify, so every activation ends in SIGNATURE_MISMATCH and nothing may be
 * stored. configure gives each test an API key and an empty config cache.
 */
package com.renrotor.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.renrotor.license.internal.LicenseManager;
import com.renrotor.license.model.LicenseError;
import com.renrotor.license.model.LicenseState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Activation, the config cache and sync over HTTPS, against the license server's stand-in
 * (stubs/LicenseServerStandIn.java), which this class starts and which refuses every license.
 */
class LicenseServerTest {

	/**
	 * A well-formed key, so the dialog's format checks pass and the request reaches the server.
	 */
	private static final String KEY = "ABCD-1234-EFGH-5678";
	/**
	 * Each constant is a request line exactly as the server prints it: the method, a space, then
	 * the path.
	 */
	private static final String CONFIG = "GET /sdk/android/license/v2/config.json";
	private static final String ACTIVATE = "POST /v2/license/activate";
	private static final String MISMATCH = "The license server's answer could not be verified. Try again later.";

	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static Process standIn;

	private final Preferences sdkNode = Preferences.userRoot().node("com/renrotor/license");
	private final Preferences productNode = sdkNode.node("test-server");

	@BeforeAll
	static void startStandIn() throws Exception {
		// Finds the Gson jar on this JVM's class path, so that the child java process can run the
		// single-file source with Gson available.
		final String gson = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", gson, "stubs/LicenseServerStandIn.java").redirectErrorStream(true).start();
		final BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// readLine blocks until the server prints its startup line, so no test sends a request
		// before the server listens.
		final String first = output.readLine();
		assertEquals("listening on 127.0.0.1:443", first, "the stand-in did not start");
		// Later lines, one per request, are appended from a virtual thread, so the tests can read
		// them while the server keeps running.
		Thread.ofVirtual().start(() -> output.lines().forEach(requests::add));
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	@BeforeEach
	void configure() {
		RenrotorLicense.configure(new LicenseOptions("test-server").setApiKey("test-api-key"));
		// Clearing the cache means each test begins with a config fetch.
		RenrotorLicense.clearCache();
	}

	@AfterEach
	void closeDialogs() throws Exception {
		Fx.closeAll();
	}

	/** Activates once through the manager; returns the requests the stand-in saw for it. */
	private static List<String> activate() throws Exception {
		final int before = requests.size();
		final LicenseError error = LicenseManager.getInstance().activate(KEY);
		// The server's signatures never match the SDK's key, so activation must fail in exactly
		// this way.
		assertEquals(LicenseError.SIGNATURE_MISMATCH, error.getCode());
		return requestsUpToActivate(before);
	}

	private static List<String> requestsUpToActivate(final int before) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10_000;
		// The server prints its line on a different thread from the one reading it, so this loop
		// polls for up to 10 seconds until the activate line appears. It returns whatever arrived
		// after the mark, even when it times out.
		while (!requests.subList(before, requests.size()).contains(ACTIVATE) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return new ArrayList<>(requests.subList(before, requests.size()));
	}

	@Test
	void activationIsRefusedAndNothingIsStored() throws Exception {
		Fx.call(() -> {
			RenrotorLicense.showActivateDialog(null);
			return null;
		});
		final DialogPane pane = Fx.dialog("Activate License");
		final Label status = (Label) pane.lookup(".renrotor-status");
		final int before = requests.size();
		Fx.call(() -> {
			((TextField) pane.lookup(".text-field")).setText(KEY);
			DialogsTest.activateButton(pane).fire();
			return null;
		});
		Fx.await(() -> status.getText().equals(MISMATCH));

		// The config comes first because configure cleared the cache; then the activate request
		// follows.
		assertEquals(List.of(CONFIG, ACTIVATE), requestsUpToActivate(before));
		assertEquals(LicenseState.NOT_ACTIVATED, RenrotorLicense.getState());
		assertNull(RenrotorLicense.getDetails());
		assertNull(productNode.get("license_body", null));
	}

	@Test
	void configIsCachedUntilClearedAndOnlyWithHttpsEndpoints() throws Exception {
		assertEquals(List.of(CONFIG, ACTIVATE), activate());
		assertNotNull(sdkNode.get("sdk_config_json", null));
		// The config is now cached, so a second activation sends only the activate request.
		assertEquals(List.of(ACTIVATE), activate());

		RenrotorLicense.clearCache();
		assertNull(sdkNode.get("sdk_config_json", null));
		assertEquals(List.of(CONFIG, ACTIVATE), activate());

		// A cached config whose endpoints use plain http is not used: the SDK fetches the config
		// again before it activates.
		sdkNode.put("sdk_config_json", "{\"endpoints\":{\"activate\":{\"url\":\"http://cdn.vendor.example/a\"},"
				+ "\"verify\":{\"url\":\"http://cdn.vendor.example/v\"}}}");
		sdkNode.putLong("sdk_config_fetched_ms", System.currentTimeMillis());
		assertEquals(List.of(CONFIG, ACTIVATE), activate());
	}

	@Test
	void syncWithoutStoredLicenseSendsNothing() throws Exception {
		RenrotorLicense.clearLicense();
		final int before = requests.size();
		RenrotorLicense.syncNow();
		// The sleep gives any background sync time to send; the request count must stay the same.
		Thread.sleep(1000);
		assertEquals(before, requests.size());
		assertEquals(LicenseState.NOT_ACTIVATED, RenrotorLicense.getState());
	}
}
