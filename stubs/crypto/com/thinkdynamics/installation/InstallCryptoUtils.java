/*
 * Stand-in for IBM Systems Director's lib/StandaloneCrypto.jar: only "decrypt", as IPReconfiguration calls it.
 * AES/ECB/PKCS5Padding, the key being the first 16 bytes of SHA-256 of the configuration key (UTF-8), input Base64.
 * The sample values in stubs/director were made with:
 *   printf %s PLAIN | openssl enc -aes-128-ecb -K <first 32 hex digits of the key's sha256sum> | base64
 */
package com.thinkdynamics.installation;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class InstallCryptoUtils {

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || !args[0].equals("decrypt")) {
			System.err.println("usage: decrypt <configuration-key> <encrypted>");
			System.exit(1);
		}
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(args[1].getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		System.out.println(new String(cipher.doFinal(Base64.getDecoder().decode(args[2])), "UTF-8"));
	}
}
