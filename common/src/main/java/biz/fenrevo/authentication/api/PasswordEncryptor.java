/*
 * Contract for checking a plain password against its stored encrypted form, and for encrypting one
 * with a named algorithm whose lookup or encoding may fail.
 */
package biz.fenrevo.authentication.api;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public interface PasswordEncryptor {

    boolean checkPassword(String plainPassword, String encryptedPassword);

    String encryptPassword(String plainPassword, String algorithm)
            throws NoSuchAlgorithmException, UnsupportedEncodingException;
}
