/*
 * Models the license JSON that Gson fills in, with license, product, user and payment sections
 * that are each null when absent. The nested classes are plain field holders with getters. The one
 * piece of logic is License.getState, which maps the status string to a LicenseState and
 * downgrades an activated license to EXPIRED once its expiry time has passed.
 */
package com.renrotor.license.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/**
 * License payload with optional product, user and payment data.
 */
@SuppressWarnings("CanBeFinal")
public class LicenseDetails {
    /**
     * Gson writes the fields through reflection, and with no setters the objects are read-only to
     * callers.
     */
    @SerializedName("license")
    private @Nullable License license;

    @SerializedName("product")
    private @Nullable Product product;

    @SerializedName("user")
    private @Nullable User user;

    @SerializedName("payment")
    private @Nullable Payment payment;

    public @Nullable License getLicense() {
        return license;
    }

    public @Nullable Product getProduct() {
        return product;
    }

    public @Nullable User getUser() {
        return user;
    }

    public @Nullable Payment getPayment() {
        return payment;
    }

    /**
     * Core license data
     */
    public static class License {
        /**
         * key and status are not marked nullable, but Gson leaves them null when the JSON lacks
         * them. getState treats a null status as UNKNOWN.
         */
        @SerializedName("key")
        private String key;

        @SerializedName("status")
        private String status;

        @SerializedName("plan_type")
        private @Nullable String planType;

        /**
         * Gson leaves int fields at 0 when the key is missing, so a 0 here cannot be told apart
         * from an absent value.
         */
        @SerializedName("max_activations")
        private int maxActivations;

        @SerializedName("remaining_activations")
        private int remainingActivations;

        @SerializedName("manage_url")
        private @Nullable String manageUrl;

        @SerializedName("created_at")
        private long createdAt;

        @SerializedName("activated_at")
        private long activatedAt;

        /**
         * getState compares this with System.currentTimeMillis, so the value must be epoch
         * milliseconds, and a null value skips the expiry check entirely.
         */
        @SerializedName("expires_at")
        private @Nullable Long expiresAt;

        public String getKey() {
            return key;
        }

        public String getStatus() {
            return status;
        }

        public @Nullable String getPlanType() {
            return planType;
        }

        public int getMaxActivations() {
            return maxActivations;
        }

        public int getRemainingActivations() {
            return remainingActivations;
        }

        public @Nullable String getManageUrl() {
            return manageUrl;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public long getActivatedAt() {
            return activatedAt;
        }

        public @Nullable Long getExpiresAt() {
            return expiresAt;
        }

        /**
         * The status is trimmed and matched case-insensitively. Expiry overrides only ACTIVE or
         * RESUMED: status "active" with expiresAt 1000 at current time 2000 gives EXPIRED, while
         * "banned" stays BANNED whatever the date. The check is re-run on every call, so the
         * result can change over time with no new data.
         */
        public LicenseState getState() {
            final LicenseState state = LicenseState.fromStatus(status);
            // Because of >=, a license counts as expired at its exact expiry millisecond.
            if (state.isActivated() && expiresAt != null && System.currentTimeMillis() >= expiresAt) {
                return LicenseState.EXPIRED;
            }
            return state;
        }
    }

    /**
     * Optional product information.
     */
    public static class Product {
        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        @SerializedName("link")
        private @Nullable String link;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public @Nullable String getLink() {
            return link;
        }
    }

    /**
     * Optional purchaser information.
     */
    public static class User {
        @SerializedName("id")
        private String id;

        @SerializedName("fullname")
        private @Nullable String fullname;

        @SerializedName("username")
        private @Nullable String username;

        @SerializedName("email")
        private @Nullable String email;

        @SerializedName("phone")
        private @Nullable String phone;

        public String getId() {
            return id;
        }

        public @Nullable String getFullname() {
            return fullname;
        }

        public @Nullable String getUsername() {
            return username;
        }

        public @Nullable String getEmail() {
            return email;
        }

        public @Nullable String getPhone() {
            return phone;
        }
    }

    /**
     * Optional payment information.
     */
    public static class Payment {
        @SerializedName("order_id")
        private @Nullable String orderId;

        @SerializedName("method")
        private @Nullable String method;

        /**
         * Like the other primitive fields, this becomes 0.0 when the key is absent.
         */
        @SerializedName("amount")
        private double amount;

        @SerializedName("currency")
        private @Nullable String currency;

        @SerializedName("country_code")
        private @Nullable String countryCode;

        @SerializedName("created_at")
        private long createdAt;

        public @Nullable String getOrderId() {
            return orderId;
        }

        public @Nullable String getMethod() {
            return method;
        }

        public double getAmount() {
            return amount;
        }

        public @Nullable String getCurrency() {
            return currency;
        }

        public @Nullable String getCountryCode() {
            return countryCode;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }
}
