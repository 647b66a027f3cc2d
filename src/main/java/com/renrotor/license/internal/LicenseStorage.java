/*
 * Keeps one product's signed license answer in a preferences node. save writes the body,
 * signature, key id, sync time and interval, and removes any local state override and failure
 * timestamp. readDetails verifies the stored body against its signature on every call and erases
 * all keys when the check fails. readState places the override written by setLocalState on top of
 * the state in the verified details. Methods that touch the signed answer are synchronized on the
 * instance; the timing accessors read and write single keys without locking.
 */
package com.renrotor.license.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrotor.license.model.LicenseDetails;
import com.renrotor.license.model.LicenseState;

import java.nio.charset.StandardCharsets;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jspecify.annotations.Nullable;

/**
 * The verified license answer for one product, kept exactly as it was signed: the raw JSON body
 * lives under one key, the signature check runs again on every read, and an answer whose
 * signature fails is thrown away.
 */
final class LicenseStorage {

	/**
	 * Keys inside the product's node; clear removes all seven.
	 */
	private static final String BODY = "license_body";
	private static final String SIGNATURE = "license_signature";
	private static final String KEY_ID = "license_key_id";
	private static final String LOCAL_STATE = "local_state";
	private static final String LAST_SYNC = "last_sync_ms";
	private static final String SYNC_INTERVAL = "sync_interval_ms";
	private static final String FAILED_SINCE = "failed_sync_since_ms";

	private final Preferences node;
	private final Gson gson = new Gson();

	LicenseStorage(Preferences node) {
		this.node = node;
	}

	/**
	 * Returns null when there is no body, when the signature fails (which also erases everything),
	 * when the JSON is unreadable, or when it has no license.
	 */
	synchronized @Nullable LicenseDetails readDetails() {
		String body = node.get(BODY, null);
		if (body == null) {
			return null;
		}
		// The bytes checked are the UTF-8 encoding of the stored text; signature and key id are
		// read as null when absent.
		if (!ResponseVerifier.isValid(body.getBytes(StandardCharsets.UTF_8), node.get(SIGNATURE, null), node.get(KEY_ID, null))) {
			// An answer that fails the check is wiped along with its override and timings, so the
			// product then reads as not activated.
			clear();
			return null;
		}
		try {
			JsonObject root = JsonParser.parseString(body).getAsJsonObject();
			LicenseDetails details = gson.fromJson(root.get("data"), LicenseDetails.class);
			return details != null && details.getLicense() != null ? details : null;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * Java monitors are reentrant, so calling synchronized readDetails here does not deadlock.
	 */
	synchronized LicenseState readState() {
		LicenseDetails details = readDetails();
		if (details == null || details.getLicense() == null) {
			return LicenseState.NOT_ACTIVATED;
		}
		String local = node.get(LOCAL_STATE, null);
		// The override, written by sync after a rejection or an expired grace period, wins over
		// the server's state until the next successful save.
		return local != null ? LicenseState.fromStatus(local) : details.getLicense().getState();
	}

	synchronized boolean save(SignedAnswer answer) {
		// 8192 characters, the Preferences maximum value length; put would throw for
		// longer bodies.
		if (answer.body() == null || answer.body().length() > Preferences.MAX_VALUE_LENGTH) {
			return false;
		}
		node.put(BODY, answer.body());
		node.put(SIGNATURE, answer.signature());
		node.put(KEY_ID, answer.keyId());
		// A newly verified answer replaces any earlier override and restarts the grace clock.
		node.remove(LOCAL_STATE);
		node.remove(FAILED_SINCE);
		node.putLong(LAST_SYNC, System.currentTimeMillis());
		// Seconds to milliseconds; for example, 86400 becomes 86,400,000.
		node.putLong(SYNC_INTERVAL, answer.syncIntervalSeconds() * 1000);
		flush();
		return true;
	}

	synchronized void setLocalState(LicenseState state) {
		node.put(LOCAL_STATE, state.name());
		flush();
	}

	long lastSync() {
		return node.getLong(LAST_SYNC, 0);
	}

	void setLastSync(long millis) {
		node.putLong(LAST_SYNC, millis);
	}

	long syncInterval(long fallback) {
		return node.getLong(SYNC_INTERVAL, fallback);
	}

	long failedSince() {
		return node.getLong(FAILED_SINCE, 0);
	}

	void setFailedSince(long millis) {
		node.putLong(FAILED_SINCE, millis);
	}

	synchronized void clear() {
		// Removes every key this class writes; the node itself stays.
		for (String key : new String[] { BODY, SIGNATURE, KEY_ID, LOCAL_STATE, LAST_SYNC, SYNC_INTERVAL, FAILED_SINCE }) {
			node.remove(key);
		}
		flush();
	}

	private void flush() {
		try {
			// A failed flush is ignored, so this class's methods never throw for it.
			node.flush();
		} catch (BackingStoreException ignored) {}
	}

}
