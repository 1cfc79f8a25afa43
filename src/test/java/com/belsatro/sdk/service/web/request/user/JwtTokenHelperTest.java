/*
 * Builds and reads JWTs with JwtTokenHelper using a shared secret. A signer sets header and
 * payload claims and produces a three-part token. A reader decodes the token and checks its
 * signature with its own secret. The tests show that verification fails with another secret or
 * with a swapped payload, and that setting a claim to null removes it.
 */
package com.belsatro.sdk.service.web.request.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JwtTokenHelperTest {

    @Test
    public void signedTokenDecodesAndVerifiesOnlyWithItsSecret() throws Exception {
        JwtTokenHelper signer = new JwtTokenHelper("device-secret");
        signer.editHeader("alg", "HS256");
        signer.editPayload("username", "anna");
        signer.editPayload("user_id", 42L);
        String token = signer.getToken();
        // A token has three parts separated by dots: header, payload and signature.
        assertEquals(3, token.split("\\.").length);
        // No '=', '+' or '/' appears, so the parts are URL-safe base64 without padding.
        assertFalse(token.contains("=") || token.contains("+") || token.contains("/"));

        JwtTokenHelper reader = new JwtTokenHelper("device-secret");
        // The claims are readable after decodeToken, and isValid recomputes the signature with the
        // reader's secret.
        reader.decodeToken(token);
        assertEquals("anna", reader.getPayload().getString("username"));
        assertEquals(42L, reader.getPayload().getLong("user_id"));
        assertTrue(reader.isValid());

        // The same token fails once the reader verifies it with a different secret.
        reader.setSecret("other-secret");
        assertFalse(reader.isValid());
    }

    @Test
    public void tamperedPayloadFailsAndNullRemovesAClaim() {
        JwtTokenHelper signer = new JwtTokenHelper("s");
        signer.editPayload("role", "user");
        // The header and signature are kept from the token signed with the claim role set to user.
        String[] parts = signer.getToken().split("\\.");
        signer.editPayload("role", "admin");
        // Only the payload is taken from the token re-signed with role set to admin, so the kept
        // signature no longer matches it.
        String forged = signer.getToken().split("\\.")[1];
        JwtTokenHelper reader = new JwtTokenHelper("s");
        reader.decodeToken(parts[0] + "." + forged + "." + parts[2]);
        assertFalse(reader.isValid());

        // The cast selects the String overload of editPayload; a null value removes the claim
        // instead of storing it.
        signer.editPayload("role", (String) null);
        assertFalse(signer.getPayload().has("role"));
    }
}
