/*
 * Checks that a response body was signed by the private key matching one of the RSA public keys
 * stored in a fixed map, selected by a key id that comes with the response. isValid decodes the
 * Base64 X.509 key and verifies the Base64 signature over the raw body bytes with SHA256withRSA. A
 * missing input, an unknown id, or any decoding or crypto failure yields false instead of an
 * exception.
 */
package com.renrotor.license.internal;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Verifies SHA256withRSA response signatures against bundled public keys, selected by key id. */
public final class ResponseVerifier {
    /**
     * Map.of makes this table immutable, so adding or rotating a key means changing this entry
     * list.
     */
    private static final Map<String, String> PUBLIC_KEYS = Map.of(
        "1",
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA24TwMUBfTqvyJcU/u29319xDEzryDJz1ave/zowfHmvuDkpyhSLiVe13+8/84DgNWJfmgW991v3Buocnyc/Bmr5+qu8FFHurdmDC6sMAxdGWrrQnaJNL6DCsv1j3Jz0HxMjSLrjLFbn3Ra0p51+/bu4vq9g9ENA4axFBNxK3y9zI/ANkVccJDLOnuHx/ovH7SaDxYj3lST48wTwdEzl8mxK6CXXZyyJ0ewQtprcpnohA8pPMn+SgKnbd21kiTQiIIyr6XFfsOWTjeDyzz0fTM+ek2KQt+c2S2881wFmGFtcGymQ1LEFlV7CVcAlTx2Aryb9fEP1pZne03N5qD2HLLwIDAQAB");

    private ResponseVerifier() {}

    public static boolean isValid(final byte[] body, @Nullable final String signature, @Nullable final String keyId) {
        if (signature == null || keyId == null) return false;
        // The id is trimmed first, so an id sent as " 1 " still finds entry "1".
        final String encodedKey = PUBLIC_KEYS.get(keyId.trim());
        if (encodedKey == null) return false;
        try {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey)));
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(body);
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
