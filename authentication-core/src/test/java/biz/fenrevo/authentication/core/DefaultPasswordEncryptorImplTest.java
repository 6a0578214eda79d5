/*
 * Checks that encryptPassword prefixes the algorithm in braces and gives a different result for
 * the same password each time. A null algorithm means PBKDF2WithHmacSHA256, and MD5 is refused for
 * new credentials. checkPassword must still accept MD5 digests and {plainText} credentials stored
 * before.
 */
package biz.fenrevo.authentication.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultPasswordEncryptorImplTest {

  @Test
  void encryptsWithASaltedDerivationAndChecksItAndTheCredentialsStoredBefore() throws Exception {
    DefaultPasswordEncryptorImpl encryptor = new DefaultPasswordEncryptorImpl();
    String derived = encryptor.encryptPassword("se$ret", "PBKDF2WithHmacSHA256");
    assertTrue(derived.startsWith("{PBKDF2WithHmacSHA256}"), derived);
    // Equal inputs give different outputs, so each result carries its own salt.
    assertNotEquals(derived, encryptor.encryptPassword("se$ret", "PBKDF2WithHmacSHA256"));
    String byDefault = encryptor.encryptPassword("se$ret", null);
    assertTrue(byDefault.startsWith("{PBKDF2WithHmacSHA256}"), byDefault);
    assertThrows(NoSuchAlgorithmException.class, () -> encryptor.encryptPassword("se$ret", "MD5"));

    byte[] digest = MessageDigest.getInstance("MD5").digest("se$ret".getBytes(StandardCharsets.UTF_8));
    // Built by hand as braces, algorithm and base64 digest, the form of an older stored
    // credential.
    String md5 = "{MD5}" + Base64.getEncoder().encodeToString(digest);
    for (String encrypted : List.of(derived, byDefault, md5, "{plainText}se$ret")) {
      assertTrue(encryptor.checkPassword("se$ret", encrypted), encrypted);
      assertFalse(encryptor.checkPassword("wrong", encrypted), encrypted);
    }
  }
}
