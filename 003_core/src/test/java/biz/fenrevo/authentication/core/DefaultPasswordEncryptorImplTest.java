package biz.fenrevo.authentication.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class DefaultPasswordEncryptorImplTest {

  @Test
  void encryptsWithTheAlgorithmOrAsPlainTextAndChecksBoth() throws Exception {
    DefaultPasswordEncryptorImpl encryptor = new DefaultPasswordEncryptorImpl();
    byte[] digest = MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8));
    String md5 = encryptor.encryptPassword("secret", "MD5");
    assertEquals("{MD5}" + Base64.getEncoder().encodeToString(digest), md5);
    assertEquals("{plainText}secret", encryptor.encryptPassword("secret", null));

    assertTrue(encryptor.checkPassword("secret", md5));
    assertTrue(encryptor.checkPassword("secret", "{plainText}secret"));
    assertFalse(encryptor.checkPassword("wrong", md5));
    assertFalse(encryptor.checkPassword("wrong", "{plainText}secret"));
  }
}
