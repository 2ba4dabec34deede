package components.base.config;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base of the configurations: each config class is kept as one XML file, named after the class, in a folder.
 */
@XmlTransient
public abstract class Config {

	private static final char[] pwdKey = { 'C', 'F', 'G', '_', 'P', 'W', 'D' };

	protected Timestamp recordTimestamp;
	protected int version;
	protected boolean inSerialize = false;

	protected abstract int currentVersion();

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public synchronized int getVersion() {
		return version;
	}

	public synchronized void setVersion(int version) {
		this.version = version;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	private String fileName(String path, String ext) {
		return path + "/" + getClass().getSimpleName() + ext;
	}

	/**
	 * Loads this config from its file in path, or from its .bak copy when the file can't be read.
	 * @return false when there is no file
	 */
	public synchronized boolean load(String path) throws Exception {
		String fileName = fileName(path, ".xml");
		String bakName = fileName(path, ".bak");
		if (FileUtils.exists(fileName)) {
			try {
				XMLMapper.updateFromXMLFile(fileName, this);
			}
			catch (Exception e) {
				if (!FileUtils.exists(bakName)) throw e;
				XMLMapper.updateFromXMLFile(bakName, this);
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves this config to its file in path, the former file kept as .bak when asked.
	 */
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		String fileName = fileName(path, ".xml");
		PathUtils.createDirectory(path);
		version = currentVersion();
		if (updateTimestamp) updateTimestamp();
		if (writeBak && FileUtils.exists(fileName)) {
			FileUtils.copy(fileName, fileName(path, ".bak"), true);
		}
		inSerialize = true;
		try {
			XMLMapper.toXMLFile(this, fileName);
		}
		finally {
			inSerialize = false;
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Key key = AESFile.generateKeyFromPassword(pwdKey);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * @return the password encrypted and Base64 encoded, as it is kept in a file
	 */
	public String encodePassword(String password) {
		if (password == null || password.isEmpty()) return password;
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the clear password of an encoded one; a value that is not encoded comes back as it is
	 */
	public String decodePassword(String password) {
		if (password == null || password.isEmpty()) return password;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			return password;
		}
	}
}
