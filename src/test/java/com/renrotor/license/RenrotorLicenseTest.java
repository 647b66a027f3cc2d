/*
 * Checks the parts of RenrotorLicense that work without a network: the reads after configure,
 * clearLicense, the device id and isSignedByRenrotor. Tests write directly into a product id's
 * Preferences node, then configure that product and look at what the SDK kept. Stored answers are
 * signed with a freshly generated RSA key, so their signature can never match. This lets the tests
 * check that an unverified answer is deleted from storage instead of being read as a license.
 */
package com.renrotor.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrotor.license.model.LicenseState;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/** The local jobs: configure, the reads, clearLicense, the device id and the signature check. */
class RenrotorLicenseTest {

	/**
	 * A stored server answer holding an active license, as the SDK's storage keeps it.
	 */
	private static final String BODY = "{\"status\":200,\"data\":{\"license\":{\"key\":\"ABCD-1234-EFGH-5678\",\"status\":\"active\"}}}";

	private static Preferences productNode(final String productId) {
		return Preferences.userRoot().node("com/renrotor/license/" + productId);
	}

	/** Signs the data with a fresh RSA key, which the SDK does not know. */
	private static String signWithOtherKey(final byte[] data) throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(generator.generateKeyPair().getPrivate());
		signer.update(data);
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	private static void storeAnswer(final Preferences node, final String signature) throws Exception {
		node.put("license_body", BODY);
		node.put("license_signature", signature);
		node.put("license_key_id", "1");
		node.put("local_state", "ACTIVE");
		// flush writes the entries to the backing store before the SDK reads the node.
		node.flush();
	}

	@Test
	void configureReadsTheProductsOwnStorage() throws Exception {
		RenrotorLicense.configure(new LicenseOptions("test-fresh-a"));
		assertEquals(LicenseState.NOT_ACTIVATED, RenrotorLicense.getState());
		assertFalse(RenrotorLicense.isActivated());
		assertNull(RenrotorLicense.getDetails());
		assertEquals(LicenseState.NOT_ACTIVATED, Fx.call(() -> RenrotorLicense.stateProperty().get()));

		final Preferences other = productNode("test-fresh-b");
		storeAnswer(other, signWithOtherKey(BODY.getBytes(StandardCharsets.UTF_8)));
		// Reading state while test-fresh-a is configured must leave test-fresh-b's node untouched.
		RenrotorLicense.getState();
		assertNotNull(other.get("license_body", null), "another product's storage is not read");

		RenrotorLicense.configure(new LicenseOptions("test-fresh-b"));
		assertEquals(LicenseState.NOT_ACTIVATED, RenrotorLicense.getState());
		// Once test-fresh-b is configured, its badly signed answer is read, fails the signature
		// check and is removed.
		assertNull(other.get("license_body", null), "the new product's storage is read");
	}

	@Test
	void storedAnswerThatFailsItsSignatureIsRemoved() throws Exception {
		final Preferences node = productNode("test-forged");
		storeAnswer(node, signWithOtherKey(BODY.getBytes(StandardCharsets.UTF_8)));
		RenrotorLicense.configure(new LicenseOptions("test-forged"));

		assertNull(RenrotorLicense.getDetails());
		assertEquals(LicenseState.NOT_ACTIVATED, RenrotorLicense.getState());
		// An empty keys() list means the body, signature, key id and local state are all deleted,
		// not just the body.
		assertArrayEquals(new String[0], node.keys());
	}

	@Test
	void clearLicenseRemovesTheStoredAnswer() throws Exception {
		final Preferences node = productNode("test-clear");
		node.put("local_state", "BANNED");
		// Entries other than the answer itself, including a BANNED state and a sync time, must be
		// cleared too.
		node.putLong("last_sync_ms", 1L);
		RenrotorLicense.configure(new LicenseOptions("test-clear"));

		RenrotorLicense.clearLicense();
		assertArrayEquals(new String[0], node.keys());
		assertEquals(LicenseState.NOT_ACTIVATED, RenrotorLicense.getState());
		assertEquals(LicenseState.NOT_ACTIVATED, Fx.call(() -> RenrotorLicense.stateProperty().get()));
	}

	@Test
	void deviceIdIsAStableSha256Hex() {
		final String id = RenrotorLicense.getDeviceId();
		// 64 lowercase hex digits is the length of a SHA-256 digest, and a second call must return
		// the same id.
		assertTrue(id.matches("[0-9a-f]{64}"), id);
		assertEquals(id, RenrotorLicense.getDeviceId());
	}

	@Test
	void isSignedByRenrotorRefusesWhatItCannotVerify() throws Exception {
		final byte[] data = "host data".getBytes(StandardCharsets.UTF_8);
		final String otherSignature = signWithOtherKey(data);
		// Each call changes one input (a foreign signature, an unknown key id, a null signature, a
		// null key id, text that is not Base64), and each must return false rather than throw.
		assertFalse(RenrotorLicense.isSignedByRenrotor(data, otherSignature, "1"));
		assertFalse(RenrotorLicense.isSignedByRenrotor(data, otherSignature, "no-such-key"));
		assertFalse(RenrotorLicense.isSignedByRenrotor(data, null, "1"));
		assertFalse(RenrotorLicense.isSignedByRenrotor(data, otherSignature, null));
		assertFalse(RenrotorLicense.isSignedByRenrotor(data, "not base64 !", "1"));
	}
}
