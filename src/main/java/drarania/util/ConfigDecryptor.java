package drarania.util;

/**
 * Decrypts the stored config. This build holds no cipher and no key, so decrypt always fails and
 * the caller uses the plain file.
 */
public final class ConfigDecryptor {
	public ConfigDecryptor(String keyName) {
	}

	public void decrypt(String in, String out) throws Exception {
		throw new Exception("no cipher available");
	}
}
