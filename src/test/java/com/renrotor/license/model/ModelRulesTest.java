/*
 * Tests the model rules alone, with no SDK configured: how LicenseError codes fall into categories
 * and map to a LicenseState, how fromStatus reads status names, and how a license's state follows
 * from its status and expires_at. stateOf wraps the license JSON in an outer object, so that Gson
 * builds a LicenseDetails and the state can be read from its license.
 */
package com.renrotor.license.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

/** The rules that sync and the reads rest on: error categories, status names and expiry. */
class ModelRulesTest {

	private static LicenseState stateOf(final String licenseJson) {
		return new Gson().fromJson("{\"license\":" + licenseJson + "}", LicenseDetails.class).getLicense().getState();
	}

	@Test
	void errorCategoriesAndTheirStates() {
		// SIGNATURE_MISMATCH counts as a connection problem and maps to UNKNOWN, not to
		// NOT_ACTIVATED.
		final LicenseError network = new LicenseError(LicenseError.SIGNATURE_MISMATCH, "m");
		assertTrue(network.isConnectionProblem());
		assertFalse(network.isLicenseRejected() || network.isStatusChange() || network.isSetupError());
		assertEquals(LicenseState.UNKNOWN, network.toState());

		final LicenseError rejected = new LicenseError("LICENSE_NOT_FOUND", "m");
		assertTrue(rejected.isLicenseRejected());
		assertFalse(rejected.isConnectionProblem() || rejected.isStatusChange());
		assertEquals(LicenseState.NOT_ACTIVATED, rejected.toState());

		final LicenseError banned = new LicenseError("LICENSE_BANNED", "m");
		assertTrue(banned.isStatusChange());
		assertFalse(banned.isLicenseRejected());
		assertEquals(LicenseState.BANNED, banned.toState());
		assertEquals(LicenseState.EXPIRED, new LicenseError("LICENSE_EXPIRED", "m").toState());

		assertTrue(new LicenseError("INVALID_API_KEY", "m").isSetupError());
		assertTrue(new LicenseError("MISSING_FIELDS", "m").isSetupError());
		// An unknown code falls into none of the categories.
		final LicenseError other = new LicenseError("SOMETHING_ELSE", "m");
		assertFalse(other.isConnectionProblem() || other.isLicenseRejected() || other.isStatusChange() || other.isSetupError());
	}

	@Test
	void statusNamesReadLeniently() {
		// Surrounding spaces are ignored, and unknown names or null give UNKNOWN.
		assertEquals(LicenseState.ACTIVE, LicenseState.fromStatus(" active "));
		assertEquals(LicenseState.UNKNOWN, LicenseState.fromStatus("trialing"));
		assertEquals(LicenseState.UNKNOWN, LicenseState.fromStatus(null));
		assertTrue(LicenseState.RESUMED.isActivated());
		assertFalse(LicenseState.PENDING.isActivated());
	}

	@Test
	void licenseStateFollowsStatusAndExpiry() {
		final long now = System.currentTimeMillis();
		assertEquals(LicenseState.ACTIVE, stateOf("{\"status\":\"active\",\"expires_at\":" + (now + 3_600_000) + "}"));
		assertEquals(LicenseState.ACTIVE, stateOf("{\"status\":\"active\"}"));
		// An expiry of now has already passed by the time it is checked, so an active status
		// becomes EXPIRED; without expires_at, the state stays ACTIVE.
		assertEquals(LicenseState.EXPIRED, stateOf("{\"status\":\"active\",\"expires_at\":" + now + "}"));
		// A past expiry does not turn pending into EXPIRED.
		assertEquals(LicenseState.PENDING, stateOf("{\"status\":\"pending\",\"expires_at\":" + (now - 1) + "}"));
		// A license with no status gives UNKNOWN.
		assertEquals(LicenseState.UNKNOWN, stateOf("{\"key\":\"ABCD-1234-EFGH-5678\"}"));
	}
}
