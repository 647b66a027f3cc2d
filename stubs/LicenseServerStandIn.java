/*
 * Stand-in for the vendor's license server, which can't be reached from here. It is not the real
 * service: it is written from what the SDK's SdkConfigRepository and LicenseApiClient send and read.
 *
 * It always refuses. It serves the SDK config, and answers every activate or verify request with
 * an error (MISSING_FIELDS or LICENSE_NOT_FOUND), signed with the stand-in's own key, which the
 * SDK's bundled public key does not match, so the SDK rejects every answer (SIGNATURE_MISMATCH).
 *
 * Run from the project folder, as root (it listens on 127.0.0.1:443), with Gson on the class path:
 *   java -cp <gson jar> stubs/LicenseServerStandIn.java
 * Each request is printed as one line, "METHOD path". The client JVM reaches it with
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stand-in.p12
 *   -Djavax.net.ssl.trustStorePassword=stand-in
 *
 * stubs/stand-in.p12 holds its self-signed certificate and key, made with
 *   keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 36500
 *     -dname CN=cdn.vendor.example -ext SAN=dns:cdn.vendor.example,dns:localhost
 *     -storetype PKCS12 -keystore stubs/stand-in.p12 -storepass stand-in
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServerStandIn {

	private static final String BASE = "https://cdn.vendor.example";
	private static final String CONFIG_PATH = "/sdk/android/license/v2/config.json";
	private static final String ACTIVATE_PATH = "/v2/license/activate";
	private static final String VERIFY_PATH = "/v2/license/verify";
	private static final char[] PASSWORD = "stand-in".toCharArray();

	private static PrivateKey signingKey;

	public static void main(String[] args) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/stand-in.p12")) {
			keyStore.load(in, PASSWORD);
		}
		signingKey = (PrivateKey) keyStore.getKey("stand-in", PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", LicenseServerStandIn::handle);
		server.start();
		System.out.println("listening on 127.0.0.1:443");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			System.out.println(method + " " + path);
			if (method.equals("GET") && path.equals(CONFIG_PATH)) {
				send(exchange, 200, config().toString().getBytes(StandardCharsets.UTF_8), false);
			} else if (method.equals("POST") && (path.equals(ACTIVATE_PATH) || path.equals(VERIFY_PATH))) {
				byte[] request = exchange.getRequestBody().readAllBytes();
				boolean complete = present(exchange.getRequestHeaders().getFirst("X-API-KEY"));
				try {
					JsonObject body = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
					for (String field : new String[] { "license_key", "product_id", "device_id" }) {
						complete &= body.has(field) && body.get(field).isJsonPrimitive() && present(body.get(field).getAsString());
					}
				} catch (RuntimeException exception) {
					complete = false;
				}
				// Never a valid license: an incomplete request is a setup error, any other key is unknown.
				JsonObject answer = complete
						? error(404, "LICENSE_NOT_FOUND", "No license matches this key.")
						: error(400, "MISSING_FIELDS", "The API key, license_key, product_id and device_id are required.");
				send(exchange, answer.get("status").getAsInt(), answer.toString().getBytes(StandardCharsets.UTF_8), true);
			} else {
				send(exchange, 404, new byte[0], false);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static JsonObject config() {
		JsonObject endpoints = new JsonObject();
		endpoints.add("activate", url(BASE + ACTIVATE_PATH));
		endpoints.add("verify", url(BASE + VERIFY_PATH));
		JsonObject config = new JsonObject();
		config.addProperty("is_enabled", true);
		config.addProperty("cache_ttl_seconds", 3600);
		config.add("endpoints", endpoints);
		return config;
	}

	private static JsonObject url(String url) {
		JsonObject endpoint = new JsonObject();
		endpoint.addProperty("url", url);
		return endpoint;
	}

	private static JsonObject error(int status, String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		answer.add("error", error);
		return answer;
	}

	private static boolean present(String value) {
		return value != null && !value.isBlank();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, boolean signed) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (signed) {
			// Signed like the real service signs (SHA256withRSA over the raw body), but with this
			// stand-in's own key.
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(signingKey);
			signer.update(body);
			exchange.getResponseHeaders().set("X-Signature", Base64.getEncoder().encodeToString(signer.sign()));
			exchange.getResponseHeaders().set("X-Key-Id", "1");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
