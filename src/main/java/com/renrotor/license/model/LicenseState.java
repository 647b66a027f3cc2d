/*
 * Lists the license states and maps status strings from the server onto them.
 */
package com.renrotor.license.model;

/**
 * Last known license state.
 */
public enum LicenseState {

    ACTIVE,
    RESUMED,
    PENDING,
    EXPIRED,
    BANNED,
    UNKNOWN,
    NOT_ACTIVATED;

    public boolean isActivated() {
        return this == ACTIVE || this == RESUMED;
    }

    public static LicenseState fromStatus(final String status) {
        if (status == null) {
            return UNKNOWN;
        }
        try {
            // " resumed " becomes RESUMED, while unrecognised text such as "revoked" falls back to
            // UNKNOWN.
            return valueOf(status.trim().toUpperCase());
        } catch (final IllegalArgumentException ignored) {
            return UNKNOWN;
        }
    }
}
