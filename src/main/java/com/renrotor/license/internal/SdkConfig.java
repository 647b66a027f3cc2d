package com.renrotor.license.internal;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/** Remote SDK configuration: enable flag, cache lifetime and service endpoints. */
final class SdkConfig {
  /**
   * Gson calls the implicit no-argument constructor, so these initializers hold when a key is
   * absent: enabled is true and the TTL is 86400 s, one day.
   */
  @SerializedName("is_enabled")
  private boolean enabled = true;

  @SerializedName("cache_ttl_seconds")
  private long cacheTtlSeconds = 86400;

  @SerializedName("endpoints")
  private @Nullable Endpoints endpoints;

  boolean isEnabled() {
    return enabled;
  }

  long getCacheTtlSeconds() {
    return cacheTtlSeconds;
  }

  @Nullable
  String activateUrl() {
    return endpoints == null || endpoints.activate == null ? null : endpoints.activate.url;
  }

  @Nullable
  String verifyUrl() {
    return endpoints == null || endpoints.verify == null ? null : endpoints.verify.url;
  }

  /**
   * Requires both endpoints to use https. The enabled flag is not checked here, so a disabled
   * config still counts as usable.
   */
  boolean isUsable() {
    final String activate = activateUrl();
    final String verify = verifyUrl();
    return activate != null && activate.startsWith("https://")
        && verify != null && verify.startsWith("https://");
  }

  static final class Endpoints {
    @SerializedName("activate")
    @Nullable Endpoint activate;

    @SerializedName("verify")
    @Nullable Endpoint verify;
  }

  static final class Endpoint {
    @SerializedName("url")
    @Nullable String url;
  }
}
