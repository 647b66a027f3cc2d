/*
 * Carries the outcome of a signed license call. A success holds the parsed details, raw body,
 * signature, key id and sync interval. A failure holds only an error, with everything else null
 * and an interval of 0. isSuccess tests nothing but whether the error is null.
 */
package com.renrotor.license.internal;

import com.renrotor.license.model.LicenseDetails;
import com.renrotor.license.model.LicenseError;

import org.jspecify.annotations.Nullable;

record SignedAnswer(
    @Nullable LicenseDetails details,
    @Nullable String body,
    @Nullable String signature,
    @Nullable String keyId,
    long syncIntervalSeconds,
    @Nullable LicenseError error
) {
    static SignedAnswer success(final LicenseDetails details, final String body, final String signature,
                                final String keyId, final long syncIntervalSeconds) {
        return new SignedAnswer(details, body, signature, keyId, syncIntervalSeconds, null);
    }

    static SignedAnswer failure(final LicenseError error) {
        return new SignedAnswer(null, null, null, null, 0, error);
    }

    boolean isSuccess() {
        return error == null;
    }
}
