package biz.fenrevo.authentication.core;

import biz.fenrevo.authentication.api.PasswordEncryptor;
import biz.fenrevo.util.lang.validation.ValidationUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class DefaultPasswordEncryptorImpl implements PasswordEncryptor {

  private static final Logger LOGGER = Logger.getLogger(DefaultPasswordEncryptorImpl.class
      .getName());

  private static final String UTF_8 = "UTF-8";

  private static final String ALGORITHM_START_CHARACTER = "{";

  private static final String ALGORITHM_END_CHARACTER = "}";

  private static final String PLAIN_TEXT = "plainText";

  @Override
  public boolean checkPassword(final String plainPassword, final String encryptedPassword) {
    ValidationUtil.isNotNull(plainPassword, "plainPassword cannot be null");
    ValidationUtil.isNotNull(encryptedPassword, "encryptedPassword cannot be null");

    String algorithm = getAlgorithm(encryptedPassword);
    String againstPassword = null;
    try {
      if (PLAIN_TEXT.equals(algorithm)) {
        algorithm = null;
      }
      againstPassword = encryptPassword(plainPassword, algorithm);
    } catch (NoSuchAlgorithmException e) {
      LOGGER.warning(e.getMessage());
      return false;
    } catch (UnsupportedEncodingException e) {
      LOGGER.warning(e.getMessage());
      return false;
    }

    return encryptedPassword.equals(againstPassword);
  }

  @Override
  public String encryptPassword(final String plainPassword, final String algorithm)
      throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    String password = String.valueOf(plainPassword);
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

  private String format(final String password) {
    return ALGORITHM_START_CHARACTER + PLAIN_TEXT + ALGORITHM_END_CHARACTER + password;
  }

  private String getAlgorithm(final String encryptedPassword) {
    int beginIndex = encryptedPassword.indexOf(ALGORITHM_START_CHARACTER);
    int endIndex = encryptedPassword.indexOf(ALGORITHM_END_CHARACTER);
    try {
      return encryptedPassword.substring(beginIndex + 1, endIndex);
    } catch (IndexOutOfBoundsException e) {
      return PLAIN_TEXT;
    }
  }
}
