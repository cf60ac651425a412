/*
 * Encrypts and decrypts strings with one AES key derived from a passphrase at construction.
 * encrypt picks a fresh random IV on each call and puts it in front of the ciphertext; decrypt
 * splits that same layout apart. A new Cipher is created for every call, while the key and the
 * random source are shared by the instance.
 */
package com.talvetro.gc;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC keyed by the SHA-256 of a string. The output is base64 of IV + ciphertext with no
 * newline, so one value fits on one line.
 */
public class CryptUtils
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private SecretKeySpec mKey;
	private SecureRandom mRandom = new SecureRandom();

	public CryptUtils(String key)
	{
		try
		{
			// A 32-byte SHA-256 digest gives a 256-bit AES key, and the same string always yields
			// the same key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					key.getBytes(StandardCharsets.UTF_8));
			mKey = new SecretKeySpec(hash, "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plain) throws IOException
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			// A new IV on every call, so encrypting the same text twice gives different output.
			mRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// Layout is 16 IV bytes followed by the body. For example, 5 UTF-8 bytes pad to 16
			// cipher bytes, giving 32 bytes in all and 44 base64 characters.
			byte[] out = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Throws IOException when the text is not base64 or was not made with this key.
	 */
	public String decrypt(String text) throws IOException
	{
		try
		{
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			// A length of 16 bytes or fewer leaves no cipher block after the IV.
			if (in.length <= IV_LENGTH)
			{
				throw new IOException("cipher text too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH),
					StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			// Base64.decode throws IllegalArgumentException on malformed input, so decode errors
			// and cipher errors both reach the caller as IOException.
			throw new IOException(e);
		}
	}
}
