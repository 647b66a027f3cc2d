package com.renrotor.license.model;

/**
 * Error code and message of a failed license request.
 */
public final class LicenseError {
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String SIGNATURE_MISSING = "SIGNATURE_MISSING";
    public static final String SIGNATURE_MISMATCH = "SIGNATURE_MISMATCH";
    public static final String PARSE_ERROR = "PARSE_ERROR";
    public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";

    private final String code;
    private final String message;

    /**
     * Code must not be null, because every category check switches on it or calls equals on it.
     */
    public LicenseError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return true when the service could not be reached or trusted.
     */
    public boolean isConnectionProblem() {
        // Covers the five codes declared as constants above. A code outside every list matches no
        // category.
        return switch (code) {
            case NETWORK_ERROR, SIGNATURE_MISSING, SIGNATURE_MISMATCH,
                PARSE_ERROR, SERVICE_UNAVAILABLE -> true;
            default -> false;
        };
    }

    /**
     * @return true when the service rejected the license key.
     */
    public boolean isLicenseRejected() {
        return switch (code) {
            case "LICENSE_NOT_FOUND", "LICENSE_OWNER_NOT_FOUND",
                "LICENSE_PRODUCT_MISMATCH", "LICENSE_PRODUCT_NOT_FOUND" -> true;
            default -> false;
        };
    }

    /**
     * @return true for explicit server-side status decisions.
     */
    public boolean isStatusChange() {
        return switch (code) {
            case "LICENSE_PENDING", "LICENSE_BANNED", "LICENSE_EXPIRED" -> true;
            default -> false;
        };
    }

    /**
     * @return true for setup errors such as an invalid API key or missing fields.
     */
    public boolean isSetupError() {
        return code.equals("INVALID_API_KEY") || code.equals("MISSING_FIELDS");
    }

    /**
     * Maps the error code to a license state.
     */
    public LicenseState toState() {
        if (isLicenseRejected()) return LicenseState.NOT_ACTIVATED;
        // Strips one leading "LICENSE_", so "LICENSE_BANNED" maps to BANNED. Codes with no
        // matching state, such as "NETWORK_ERROR", give UNKNOWN.
        return LicenseState.fromStatus(code.replaceFirst("^LICENSE_", ""));
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
