/*
 * Encrypts UTF-8 text to a one-line Base64 string and decrypts it back, with the AES key and IV
 * fixed for each instance. The constructor derives the key once. encryptAsBase64 and
 * decryptAsBase64 both go through run, which builds a new Cipher on every call, so no cipher state
 * is kept between calls.
 */
package com.briroza.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding. The key is the SHA-256 of the key text and the IV is
 * CommonFunction.getGlobalVectorKey(), so the same text always gives the same ciphertext: settings
 * and certificates are checked by comparing ciphertexts. Text is UTF-8 and the ciphertext Base64
 * without line breaks, so one message is one socket line.
 */
public class Crypto {
	private final SecretKeySpec _key;
	private final IvParameterSpec _vector;

	public Crypto(String keyText) {
		try {
			// SHA-256 always gives 32 bytes, so key text of any length becomes an AES-256 key. A
			// missing algorithm or charset turns into an unchecked IllegalStateException.
			_key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyText.getBytes("UTF-8")), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		_vector = new IvParameterSpec(CommonFunction.getGlobalVectorKey());
	}

	private byte[] run(int mode, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, _key, _vector);
		return cipher.doFinal(input);
	}

	public String encryptAsBase64(String text) throws UnsupportedEncodingException {
		try {
			// PKCS5 pads up to the next whole 16-byte block. For example, the 2-byte text "{}"
			// becomes 16 bytes of ciphertext, which is 24 Base64 characters.
			return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for text that is not Base64, does not decrypt under this key or is not UTF-8.
	 */
	public String decryptAsBase64(String base64) throws UnsupportedEncodingException {
		if (base64 == null)
			return null;
		try {
			// DEFAULT decoding also accepts line breaks. Input that is not Base64 throws
			// IllegalArgumentException, which is caught below.
			byte[] plain = run(Cipher.DECRYPT_MODE, Base64.decode(base64, Base64.DEFAULT));
			// REPORT makes bytes that are not valid UTF-8 throw instead of being replaced. So
			// decrypted bytes that still unpad but are not text come back as null.
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString();
		} catch (IllegalArgumentException | GeneralSecurityException | CharacterCodingException e) {
			return null;
		}
	}
}
