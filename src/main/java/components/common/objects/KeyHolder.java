/*
 * Lazily derives two keys from fixed built-in passwords through AESFile and caches each in a
 * static field, so later calls return the same Key object.
 */
package components.common.objects;

import components.base.cipher.AESFile;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class KeyHolder {

	private static final char[] defPwd = { 'D','E','F','_','P','W','D' };
	private static final char[] agentPwd = { 'A','G','T','_','P','W','D' };
	private static Key defKey = null;
	private static Key agentKey = null;

	
	/**
	 * If derivation throws, the exception propagates and the field stays null, so the next call
	 * tries again.
	 */
	public static Key getDefinitionKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (defKey == null) {
			defKey = AESFile.generateKeyFromPassword(defPwd);
		}
		return defKey;
	}


	public static Key getLocalAgentKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (agentKey == null) {
			agentKey = AESFile.generateKeyFromPassword(agentPwd);
		}
		return agentKey;
	}

}
