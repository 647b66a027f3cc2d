package com.renrotor.license;

import com.renrotor.license.internal.LicenseManager;
import com.renrotor.license.internal.ResponseVerifier;
import com.renrotor.license.model.LicenseDetails;
import com.renrotor.license.model.LicenseState;
import com.renrotor.license.ui.ActivateDialog;
import com.renrotor.license.ui.DetailsDialog;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.stage.Window;

import org.jspecify.annotations.Nullable;

/**
 * Entry point for the Renrotor license SDK.
 */
public final class RenrotorLicense {

	private RenrotorLicense() {
	}

	/**
	 * Sets up the SDK. Call once at startup: {@code RenrotorLicense.configure(new
	 * LicenseOptions("YOUR_PRODUCT_ID"))}.
	 */
	public static void configure(LicenseOptions options) {
		// Calling again with the same product id keeps the current storage and the running
		// schedule. A new product id switches storage and republishes the state.
		LicenseManager.getInstance().configure(options);
	}

	/** The observable license state, for binding the menu item while the app runs. */
	public static ReadOnlyObjectProperty<LicenseState> stateProperty() {
		return LicenseManager.getInstance().stateProperty();
	}

	/** The license state, read from local storage only. */
	public static LicenseState getState() {
		// Re-verifies the stored signature on every call, so an answer that fails the check reads
		// as not activated. Returns not activated before configure.
		return LicenseManager.getInstance().readState();
	}

	/** Whether the app is activated right now. Never triggers network traffic. */
	public static boolean isActivated() {
		return getState().isActivated();
	}

	/** The stored license details, or {@code null} when there is no license. */
	public static @Nullable LicenseDetails getDetails() {
		// Also null before configure, or when the stored answer fails its signature check.
		return LicenseManager.getInstance().readDetails();
	}

	/** Opens the "Activate your license" window. Pass the main window as {@code owner}. */
	public static void showActivateDialog(@Nullable Window owner) {
		new ActivateDialog(LicenseManager.getInstance(), owner).show();
	}

	/** Opens the license details window. Pass the main window as {@code owner}. */
	public static void showDetailsDialog(@Nullable Window owner) {
		new DetailsDialog(LicenseManager.getInstance(), owner).show();
	}

	/** Triggers a signed license check in the background, whatever the sync interval. Never blocks. */
	public static void syncNow() {
		// Runs on a new virtual thread. It waits behind any sync already running, and does nothing
		// without an API key or a stored license.
		LicenseManager.getInstance().syncInBackground(false);
	}

	/** Clears the cached SDK configuration; it is fetched again on the next check. */
	public static void clearCache() {
		LicenseManager.getInstance().clearCache();
	}

	/** The anonymous device identifier (a SHA-256 hash, never raw data). */
	public static String getDeviceId() {
		return LicenseManager.getInstance().deviceId();
	}

	/**
	 * Verifies that data was signed by Renrotor, the same way the SDK verifies its own answers.
	 */
	public static boolean isSignedByRenrotor(byte[] data, @Nullable String signature, @Nullable String keyId) {
		return ResponseVerifier.isValid(data, signature, keyId);
	}

	/** Deletes the stored license answer and returns the app to "not activated". */
	public static void clearLicense() {
		// Touches only the current product's answer. Before configure, only the state is
		// republished.
		LicenseManager.getInstance().clearLicense();
	}

}
