/*
 * Supplies the SDK configuration from a preferences node, downloading it from the fixed bootstrap
 * address when the stored copy is missing, unusable or older than its own cache lifetime. get
 * reads the cache, checks its age and then calls fetch. fetch stores only bodies that parse as
 * usable, together with their fetch time, and both readCached and fetch go through parse. get and
 * clear are synchronized, so concurrent callers never fetch and clear at the same time.
 */
package com.renrotor.license.internal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.prefs.Preferences;

import org.jspecify.annotations.Nullable;

/** Fetches the remote SDK configuration and caches the last usable copy in preferences. */
final class SdkConfigRepository {
  static final String BOOTSTRAP_URL =
      "https://cdn.vendor.example/sdk/android/license/v2/config.json";

  private static final String CONFIG_JSON = "sdk_config_json";
  private static final String FETCHED_AT = "sdk_config_fetched_ms";

  private final Preferences node;
  private final Gson gson = new Gson();
  private final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(15))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();

  SdkConfigRepository(final Preferences node) {
    this.node = node;
  }

  synchronized @Nullable SdkConfig get() {
    final SdkConfig cached = readCached();
    // Age is measured from the stored fetch time. With a TTL of 86400 the copy stays fresh until
    // 86,400,000 ms have passed, and a missing timestamp reads as 0, which makes the copy stale.
    final boolean fresh = cached != null
        && System.currentTimeMillis() - node.getLong(FETCHED_AT, 0L) < cached.getCacheTtlSeconds() * 1000L;
    if (fresh) return cached;

    final SdkConfig fetched = fetch();
    // If the download fails, a stale cached copy is still returned, and the result is null only
    // when neither a download nor a cached copy is available.
    return fetched != null ? fetched : cached;
  }

  synchronized void clear() {
    node.remove(CONFIG_JSON);
    node.remove(FETCHED_AT);
  }

  private @Nullable SdkConfig fetch() {
    try {
      final HttpRequest request = HttpRequest.newBuilder(URI.create(BOOTSTRAP_URL))
          .timeout(Duration.ofSeconds(30))
          .GET()
          .build();
      final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      // Any status other than 200 counts as a failure and leaves the stored copy untouched.
      if (response.statusCode() != 200) return null;

      final SdkConfig config = parse(response.body());
      // Oversized bodies are used but not cached
      if (config != null && response.body().length() <= Preferences.MAX_VALUE_LENGTH) {
        node.put(CONFIG_JSON, response.body());
        node.putLong(FETCHED_AT, System.currentTimeMillis());
      }
      return config;
    } catch (final IOException ignored) {
      return null;
    } catch (final InterruptedException ignored) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  private @Nullable SdkConfig readCached() {
    final String json = node.get(CONFIG_JSON, null);
    return json == null ? null : parse(json);
  }

  private @Nullable SdkConfig parse(final String json) {
    try {
      final SdkConfig parsed = gson.fromJson(json, SdkConfig.class);
      return parsed != null && parsed.isUsable() ? parsed : null;
    } catch (final JsonParseException ignored) {
      return null;
    }
  }
}
