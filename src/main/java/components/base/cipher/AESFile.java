package components.base.cipher;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESFile {

	private static final byte[] SALT = "components.base.cipher".getBytes(StandardCharsets.UTF_8);

	/**
	 * Derives a 128 bit AES key from a password (PBKDF2); the same password gives the same key.
	 */
	public static Key generateKeyFromPassword(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(password, SALT, 65536, 128)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
