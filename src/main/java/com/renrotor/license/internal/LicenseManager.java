/*
 * A process-wide singleton coordinates activation, sync and reads through one user-preferences
 * node. That node holds the SDK config repository and the device id fallback, and each product
 * gets a LicenseStorage in a child node. configure must run first: until then reads report not
 * activated, activate reports the service unavailable, and syncs return at once. configure also
 * starts one daemon thread that runs sync(true) immediately and then every hour, while
 * syncInBackground starts virtual threads; syncLock makes all syncs run one at a time. Activation,
 * clearing and the normal sync outcomes end with publishState, which re-reads storage and hands
 * the state to the observable property.
 */
package com.renrotor.license.internal;

import com.renrotor.license.LicenseOptions;
import com.renrotor.license.model.LicenseDetails;
import com.renrotor.license.model.LicenseError;
import com.renrotor.license.model.LicenseState;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import org.jspecify.annotations.Nullable;

/**
 * Orchestrates activation, sync and cached reads. Syncs run on background threads and
 * publish the resulting state onto the JavaFX thread.
 */
public final class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();
	/**
	 * 24 hours, used when storage has no saved interval.
	 */
	private static final long DEFAULT_SYNC_INTERVAL_MS = 24L * 60 * 60 * 1000;
	/**
	 * How often the scheduler wakes. sync(true) only contacts the server after the stored interval
	 * has passed, so with the default interval a server check happens about once a day.
	 */
	private static final long CHECK_EVERY_MINUTES = 60L;

	private final Preferences sdkNode = Preferences.userRoot().node("com/renrotor/license");
	private final SdkConfigRepository configRepository = new SdkConfigRepository(sdkNode);
	private final LicenseApiClient apiClient = new LicenseApiClient();
	/**
	 * Reads NOT_ACTIVATED until the first publishState.
	 */
	private final ReadOnlyObjectWrapper<LicenseState> state = new ReadOnlyObjectWrapper<>(LicenseState.NOT_ACTIVATED);
	/**
	 * Separate from the monitor used by synchronized configure, so a slow network sync does not
	 * hold up configure.
	 */
	private final Object syncLock = new Object();

	/**
	 * volatile so background sync threads see the latest configuration without taking a lock.
	 */
	private volatile @Nullable LicenseOptions options;
	private volatile @Nullable LicenseStorage storage;
	/**
	 * Written only inside synchronized configure and created once.
	 */
	private @Nullable ScheduledExecutorService scheduler;

	private LicenseManager() {}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public synchronized void configure(LicenseOptions newOptions) {
		LicenseOptions previous = this.options;
		this.options = newOptions;
		// Storage is replaced only when the product id changes; reconfiguring the same product
		// with other options keeps the stored license.
		if (previous == null || !previous.getProductId().equals(newOptions.getProductId())) {
			storage = new LicenseStorage(sdkNode.node(productNodeName(newOptions.getProductId())));
			publishState();
		}
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "renrotor-license-sync");
				thread.setDaemon(true);
				return thread;
			});
			// An initial delay of 0 runs a check right away; with a fixed delay, the hour is
			// counted from the end of each run.
			scheduler.scheduleWithFixedDelay(() -> sync(true), 0, CHECK_EVERY_MINUTES, TimeUnit.MINUTES);
		}
	}

	public String deviceId() {
		// Recomputed on every call; DeviceId caches nothing.
		return DeviceId.get(sdkNode);
	}

	public ReadOnlyObjectProperty<LicenseState> stateProperty() {
		return state.getReadOnlyProperty();
	}

	public LicenseState readState() {
		LicenseStorage current = storage;
		return current != null ? current.readState() : LicenseState.NOT_ACTIVATED;
	}

	public @Nullable LicenseDetails readDetails() {
		LicenseStorage current = storage;
		return current != null ? current.readDetails() : null;
	}

	public @Nullable LicenseOptions getOptions() {
		return options;
	}

	/** Blocking: sends the activation request on the calling thread. */
	public @Nullable LicenseError activate(String licenseKey) {
		// Both volatile fields are copied once, so a concurrent configure cannot switch them
		// during this call.
		LicenseOptions current = options;
		LicenseStorage currentStorage = storage;
		if (current == null || currentStorage == null) {
			return unavailable();
		}
		String apiKey = current.getApiKey();
		SdkConfig config = configRepository.get();
		// A missing API key, a missing config and a disabled config all give the same
		// SERVICE_UNAVAILABLE error.
		if (apiKey == null || apiKey.isBlank() || config == null || !config.isEnabled()) {
			return unavailable();
		}
		// Blocks for the whole request, which can last up to the client's connect and request
		// timeouts.
		SignedAnswer answer = apiClient.post(config.activateUrl(), apiKey, licenseKey, current.getProductId(), DeviceId.get(sdkNode));
		if (!answer.isSuccess()) {
			return answer.error();
		}
		// When save refuses the body, for example because it is over the Preferences size limit,
		// the verified answer is dropped and no state is published.
		if (!currentStorage.save(answer)) {
			return new LicenseError(LicenseError.PARSE_ERROR, "The license could not be saved on this device.");
		}
		publishState();
		return null;
	}

	/** Non-blocking: starts a background sync. */
	public void syncInBackground(boolean onlyWhenDue) {
		// Each call starts its own virtual thread; concurrent calls queue on syncLock.
		Thread.ofVirtual().start(() -> sync(onlyWhenDue));
	}

	public void clearCache() {
		configRepository.clear();
	}

	public void clearLicense() {
		LicenseStorage current = storage;
		if (current != null) {
			current.clear();
		}
		publishState();
	}

	private void sync(boolean onlyWhenDue) {
		synchronized (syncLock) {
			try {
				LicenseOptions current = options;
				LicenseStorage currentStorage = storage;
				if (current == null || currentStorage == null) {
					return;
				}
				LicenseDetails details = currentStorage.readDetails();
				// With no readable license there is nothing to verify. The state is still
				// published, because readDetails may just have wiped an answer whose signature
				// failed.
				if (details == null || details.getLicense() == null) {
					publishState();
					return;
				}
				long now = System.currentTimeMillis();
				// Example: last sync at 10:00 with an interval of 86,400,000 ms; a scheduled check
				// at 14:00 finds 4 hours have passed, so it skips the network.
				if (onlyWhenDue && now - currentStorage.lastSync() < currentStorage.syncInterval(DEFAULT_SYNC_INTERVAL_MS)) {
					publishState();
					return;
				}

				String apiKey = current.getApiKey();
				if (apiKey == null || apiKey.isBlank()) {
					publishState();
					return;
				}
				SdkConfig config = configRepository.get();
				// A missing or disabled config is treated like an unreachable server, so the grace
				// period applies.
				if (config == null || !config.isEnabled()) {
					onConnectionProblem(currentStorage, current);
					publishState();
					return;
				}

				SignedAnswer answer = apiClient.post(config.verifyUrl(), apiKey, details.getLicense().getKey(),
						current.getProductId(), DeviceId.get(sdkNode));
				if (answer.isSuccess()) {
					// A successful save also clears the local override and the failure timestamp
					// and records the sync time.
					currentStorage.save(answer);
				} else {
					LicenseError error = answer.error();
					// Connection problems start or continue the grace clock; setup errors drop the
					// cached config so it is fetched again; rejections and status changes store
					// the mapped state and stamp the sync time, so the next server check waits a
					// full interval. Other errors leave storage as it was.
					if (error.isConnectionProblem()) {
						onConnectionProblem(currentStorage, current);
					} else if (error.isSetupError()) {
						configRepository.clear();
					} else if (error.isLicenseRejected() || error.isStatusChange()) {
						currentStorage.setLocalState(error.toState());
						currentStorage.setLastSync(now);
					}
				}
				publishState();
			} catch (RuntimeException exception) {
				// The stored license stays as it was.
				System.getLogger(LicenseManager.class.getName()).log(System.Logger.Level.WARNING, "License check failed", exception);
			}
		}
	}

	/**
	 * Grace clock: the first failure only records its time, and a later failure sets UNKNOWN once
	 * more than gracePeriodDays have passed. Example: with 3 days (259,200,000 ms), failures at
	 * day 0 and day 3.5 set UNKNOWN. Only save or clear remove the timestamp, so the clock keeps
	 * running until a successful answer.
	 */
	private void onConnectionProblem(LicenseStorage currentStorage, LicenseOptions current) {
		long now = System.currentTimeMillis();
		long since = currentStorage.failedSince();
		if (since == 0L) {
			currentStorage.setFailedSince(now);
			return;
		}
		// Casting to long before multiplying keeps large day counts from overflowing int; 25 days
		// already exceeds the int range in milliseconds.
		long graceMs = (long) current.getGracePeriodDays() * 24 * 60 * 60 * 1000;
		if (now - since > graceMs) {
			currentStorage.setLocalState(LicenseState.UNKNOWN);
		}
	}

	private void publishState() {
		// Storage is read on the calling thread; only the property update is deferred.
		LicenseState current = readState();
		try {
			Platform.runLater(() -> state.set(current));
		} catch (IllegalStateException exception) {
			// JavaFX is not running: set the value directly.
			state.set(current);
		}
	}

	private static LicenseError unavailable() {
		return new LicenseError(LicenseError.SERVICE_UNAVAILABLE, "License service unavailable. Try again later.");
	}

	private static String productNodeName(String productId) {
		// Example: " My App/2 " becomes "my_app_2". Replacing "/" keeps the id from creating
		// nested nodes, and the cut to MAX_NAME_LENGTH avoids a name that Preferences would
		// reject.
		String name = productId.trim().toLowerCase().replaceAll("[^a-z0-9._-]", "_");
		return name.length() > Preferences.MAX_NAME_LENGTH ? name.substring(0, Preferences.MAX_NAME_LENGTH) : name;
	}

}
