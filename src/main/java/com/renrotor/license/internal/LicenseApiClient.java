/*
 * Sends one license request and turns every outcome into a SignedAnswer instead of throwing. post
 * builds a JSON body with the license key, product id and device id, sends it with the API key
 * header, and rejects network failures, missing signature headers and a failed signature check
 * before reading any content. Only a verified body reaches parse, which uses the status field
 * inside the JSON (not the HTTP status) to choose between the server's error and the license data.
 * On success the raw body text is returned together with its signature and key id, so it can be
 * verified again after it is stored.
 */
package com.renrotor.license.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrotor.license.model.LicenseDetails;
import com.renrotor.license.model.LicenseError;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Calls the two POST endpoints and hands back the whole response body, its signature headers,
 * and what the server says about the license.
 */
final class LicenseApiClient {

	/**
	 * One day; used when a verified answer has no sync_interval_hint. The value is in seconds, and
	 * LicenseStorage converts it to milliseconds.
	 */
	private static final long DEFAULT_SYNC_INTERVAL_SECONDS = 86400L;
	private static final String CONNECTION_MESSAGE = "Could not reach the license server. Check your connection and try again.";

	/**
	 * One client per instance, reused for every request; NORMAL follows redirects except from
	 * HTTPS to HTTP.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	private final Gson gson = new Gson();

	/**
	 * Values are added through JsonObject, so quotes or other special characters in the key or ids
	 * are escaped in the request body.
	 */
	SignedAnswer post(String endpoint, String apiKey, String licenseKey, String productId, String deviceId) {
		JsonObject requestBody = new JsonObject();
		requestBody.addProperty("license_key", licenseKey);
		requestBody.addProperty("product_id", productId);
		requestBody.addProperty("device_id", deviceId);

		HttpResponse<byte[]> response;
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
					.timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/json")
					.header("Accept", "application/json")
					.header("X-API-KEY", apiKey)
					.POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
					.build();
			// The body is kept as bytes, so the signature is checked over exactly what was
			// received.
			response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException | IllegalArgumentException exception) {
			// IllegalArgumentException covers a malformed endpoint in URI.create or an invalid
			// header value, such as an API key containing a line break.
			return SignedAnswer.failure(new LicenseError(LicenseError.NETWORK_ERROR, CONNECTION_MESSAGE));
		} catch (InterruptedException exception) {
			// Restores the interrupt flag so the calling thread can still see the interruption.
			Thread.currentThread().interrupt();
			return SignedAnswer.failure(new LicenseError(LicenseError.NETWORK_ERROR, CONNECTION_MESSAGE));
		}

		String signature = response.headers().firstValue("X-Signature").orElse(null);
		String keyId = response.headers().firstValue("X-Key-Id").orElse(null);
		if (signature == null || keyId == null) {
			return SignedAnswer.failure(new LicenseError(LicenseError.SIGNATURE_MISSING, CONNECTION_MESSAGE));
		}

		byte[] body = response.body();
		// Verification runs on the raw bytes before any parsing, so content that fails the check
		// is never interpreted.
		if (!ResponseVerifier.isValid(body, signature, keyId)) {
			return SignedAnswer.failure(new LicenseError(LicenseError.SIGNATURE_MISMATCH, "The license server's answer could not be verified. Try again later."));
		}

		// The body is decoded as UTF-8; LicenseStorage re-encodes the stored text as UTF-8 when it
		// verifies it again.
		return parse(new String(body, StandardCharsets.UTF_8), signature, keyId);
	}

	private SignedAnswer parse(String body, String signature, String keyId) {
		try {
			JsonObject root = JsonParser.parseString(body).getAsJsonObject();
			// A missing or non-numeric status throws and ends in the PARSE_ERROR catch below.
			int status = root.get("status").getAsInt();
			if (status < 200 || status >= 300) {
				// The error object is optional. Example: {"status":404} with no error gives code
				// "UNKNOWN" and the default message.
				JsonObject error = root.has("error") && root.get("error").isJsonObject() ? root.getAsJsonObject("error") : null;
				String code = error != null && error.has("code") ? error.get("code").getAsString() : "UNKNOWN";
				String message = error != null && error.has("message") ? error.get("message").getAsString() : "The license could not be checked.";
				return SignedAnswer.failure(new LicenseError(code, message));
			}

			// A missing data member makes fromJson return null, which is reported as an incomplete
			// answer.
			LicenseDetails details = gson.fromJson(root.get("data"), LicenseDetails.class);
			if (details == null || details.getLicense() == null) {
				return SignedAnswer.failure(new LicenseError(LicenseError.PARSE_ERROR, "The license server sent an incomplete answer."));
			}

			long syncIntervalSeconds = DEFAULT_SYNC_INTERVAL_SECONDS;
			if (root.has("metadata") && root.get("metadata").isJsonObject()) {
				JsonObject metadata = root.getAsJsonObject("metadata");
				if (metadata.has("sync_interval_hint")) {
					// The hint is in seconds and replaces the one-day default.
					syncIntervalSeconds = metadata.get("sync_interval_hint").getAsLong();
				}
			}
			return SignedAnswer.success(details, body, signature, keyId, syncIntervalSeconds);
		} catch (RuntimeException exception) {
			return SignedAnswer.failure(new LicenseError(LicenseError.PARSE_ERROR, "The license server sent an answer the app could not read."));
		}
	}

}
