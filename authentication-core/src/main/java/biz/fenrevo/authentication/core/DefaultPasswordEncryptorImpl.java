/*
 * Turns passwords into self-describing strings: {algorithm} followed by a base64 salt, '$' and a
 * base64 PBKDF2 key, or by a base64 unsalted digest, or by the plain text. A password is checked
 * by re-deriving it with the algorithm and salt read back from the stored string and comparing the
 * results. New hashes always get a fresh 16-byte salt. The digest and plain-text forms are reached
 * only from checkPassword, when the stored string has no salt or is marked plainText.
 */
package biz.fenrevo.authentication.core;

import biz.fenrevo.authentication.api.PasswordEncryptor;
import biz.fenrevo.util.lang.validation.ValidationUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class DefaultPasswordEncryptorImpl implements PasswordEncryptor {

  private static final Logger LOGGER = Logger.getLogger(DefaultPasswordEncryptorImpl.class
      .getName());

  private static final String UTF_8 = "UTF-8";

  private static final String ALGORITHM_START_CHARACTER = "{";

  private static final String ALGORITHM_END_CHARACTER = "}";

  /**
   * Marker written for unencrypted values and also returned by getAlgorithm when the braces cannot
   * be read; checkPassword maps it to a null algorithm.
   */
  private static final String PLAIN_TEXT = "plainText";

  /**
   * Separates salt from key; base64 output never contains '$', so the first '$' after the closing
   * brace ends the salt.
   */
  private static final String SALT_END_CHARACTER = "$";

  private static final String DEFAULT_ALGORITHM = "PBKDF2WithHmacSHA256";

  private static final int SALT_LENGTH = 16;

  /**
   * Iteration count and key length are not written into the stored string, so checkPassword reuses
   * these constants, and changing either makes existing PBKDF2 credentials fail to match.
   */
  private static final int ITERATIONS = 600000;

  private static final int KEY_LENGTH = 256;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Example: the stored value is {PBKDF2WithHmacSHA256}, then 24 base64 salt characters, '$' and
   * 44 key characters. The salt is decoded, the password re-derived with it, and the whole rebuilt
   * string compared with the stored one.
   */
  @Override
  public boolean checkPassword(final String plainPassword, final String encryptedPassword) {
    ValidationUtil.isNotNull(plainPassword, "plainPassword cannot be null");
    ValidationUtil.isNotNull(encryptedPassword, "encryptedPassword cannot be null");

    String algorithm = getAlgorithm(encryptedPassword);
    String againstPassword = null;
    try {
      // With a null algorithm, the private encryptPassword takes its plain-text branch and ignores
      // any salt getSalt found.
      if (PLAIN_TEXT.equals(algorithm)) {
        algorithm = null;
      }
      againstPassword = encryptPassword(plainPassword, algorithm, getSalt(encryptedPassword));
    } catch (NoSuchAlgorithmException e) {
      LOGGER.warning(e.getMessage());
      return false;
    } catch (UnsupportedEncodingException e) {
      LOGGER.warning(e.getMessage());
      return false;
    }

    return encryptedPassword.equals(againstPassword);
  }

  /**
   * Derives the password with the given password-based key derivation algorithm, PBKDF2 with
   * HMAC-SHA256 when it is null, from a new random salt.
   */
  @Override
  public String encryptPassword(final String plainPassword, final String algorithm)
      throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    // A fresh salt per call makes the same password give different strings, which is why
    // checkPassword reuses the stored salt instead of calling this method.
    byte[] salt = new byte[SALT_LENGTH];
    RANDOM.nextBytes(salt);
    return encryptPassword(plainPassword, algorithm == null ? DEFAULT_ALGORITHM : algorithm, salt);
  }

  /**
   * Without a salt, as for a credential stored before salting, the algorithm is a single
   * unsalted digest, or plain text when it is null.
   */
  private String encryptPassword(final String plainPassword, final String algorithm,
      final byte[] salt) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    String password = String.valueOf(plainPassword);
    // Algorithm and salt together give PBKDF2, an algorithm alone gives a plain digest of the
    // UTF-8 bytes, and neither gives plain text.
    if (algorithm != null && salt != null) {
      PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
      try {
        byte[] key = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec).getEncoded();
        return format(salt, key, algorithm);
      } catch (InvalidKeySpecException e) {
        // A key spec the factory rejects is rethrown as NoSuchAlgorithmException, which
        // checkPassword turns into false.
        throw new NoSuchAlgorithmException(algorithm + " is not password-based", e);
      }
    }
    byte[] bytesOfPlainPassword = password.getBytes(UTF_8);
    if (algorithm != null) {
      MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
      byte[] digest = messageDigest.digest(bytesOfPlainPassword);
      return format(digest, algorithm);
    }
    return format(password);
  }

  private String format(final byte[] digest, final String algorithm) {
    byte[] base64Digest = Base64.encodeBase64(digest);
    String base64DigestString = StringUtils.newStringUtf8(base64Digest);
    return ALGORITHM_START_CHARACTER + algorithm + ALGORITHM_END_CHARACTER + base64DigestString;
  }

  /**
   * The 16 salt bytes give 24 base64 characters, and the 256-bit key (32 bytes) gives 44.
   */
  private String format(final byte[] salt, final byte[] key, final String algorithm) {
    return ALGORITHM_START_CHARACTER + algorithm + ALGORITHM_END_CHARACTER
        + Base64.encodeBase64String(salt) + SALT_END_CHARACTER + Base64.encodeBase64String(key);
  }

  private String format(final String password) {
    return ALGORITHM_START_CHARACTER + PLAIN_TEXT + ALGORITHM_END_CHARACTER + password;
  }

  /**
   * Takes the text between the first '{' and the first '}'. Without a '}', or with the '}' before
   * the '{', substring throws and the value is read as plain text.
   */
  private String getAlgorithm(final String encryptedPassword) {
    int beginIndex = encryptedPassword.indexOf(ALGORITHM_START_CHARACTER);
    int endIndex = encryptedPassword.indexOf(ALGORITHM_END_CHARACTER);
    try {
      return encryptedPassword.substring(beginIndex + 1, endIndex);
    } catch (IndexOutOfBoundsException e) {
      return PLAIN_TEXT;
    }
  }

  /**
   * Returns null when there is no '}' or no '$' after it, as for a digest string such as {SHA-256}
   * plus base64, which sends checkPassword to the unsalted branch.
   */
  private byte[] getSalt(final String encryptedPassword) {
    int beginIndex = encryptedPassword.indexOf(ALGORITHM_END_CHARACTER);
    int endIndex = encryptedPassword.indexOf(SALT_END_CHARACTER, beginIndex + 1);
    if (beginIndex < 0 || endIndex < 0) {
      return null;
    }
    return Base64.decodeBase64(encryptedPassword.substring(beginIndex + 1, endIndex));
  }
}
