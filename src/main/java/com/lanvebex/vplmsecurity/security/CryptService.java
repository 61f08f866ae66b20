package com.lanvebex.vplmsecurity.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encryption of the values streamed to the clients (licences, parameters) and of the login ticket passwords.
 * The key is derived from a secret that both sides know (the security token, the ticket key): the first
 * 128 bits of its digest. The text is AES/CBC encrypted under a random IV and given as the hex of IV + cipher text.
 */
public class CryptService
{
	private	static final String				_gsDEFAULT_KEY_HASH	= "SHA-256";
	private	static final String				_gsCIPHER			= "AES/CBC/PKCS5Padding";
	private	static final int				_gnBLOCK			= 16;	// AES-128 key and block size
	private	static final SecureRandom		_rng				= new SecureRandom();

	public CryptKey getSecretKeySpec (byte[] secret)
		throws GeneralSecurityException
	{
		return getSecretKeySpec (secret, _gsDEFAULT_KEY_HASH);
	}

	/**
	 * @param keyHash the digest algorithm that derives the key from the secret (e.g. "SHA-256"); null for the default
	 */
	public CryptKey getSecretKeySpec (byte[] secret, String keyHash)
		throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance (keyHash == null ? _gsDEFAULT_KEY_HASH : keyHash).digest (secret);
		// Keeps the first 16 bytes of the digest. A 32-byte SHA-256 digest gives a 128-bit AES
		// key.
		return new CryptKey (Arrays.copyOf (digest, _gnBLOCK));
	}

	/**
	 * @return the hex text of the random IV followed by the cipher text
	 */
	public String encrypt (byte[] clear, CryptKey key)
		throws GeneralSecurityException
	{
		byte[] iv = new byte[_gnBLOCK];
		// A fresh IV on each call, so the same text under the same key gives a different output
		// each time.
		_rng.nextBytes (iv);
		Cipher cipher = Cipher.getInstance (_gsCIPHER);
		cipher.init (Cipher.ENCRYPT_MODE, key, new IvParameterSpec (iv));
		byte[] crypted = cipher.doFinal (clear);

		// The IV goes first, and decrypt reads it back from the first 16 bytes. For example, 5
		// clear bytes pad to one 16-byte block, which gives 32 bytes, or 64 hex characters.
		byte[] out = Arrays.copyOf (iv, _gnBLOCK + crypted.length);
		System.arraycopy (crypted, 0, out, _gnBLOCK, crypted.length);
		return new HexEncoder().encode (out);
	}

	/**
	 * @param hex the text given by encrypt, as bytes
	 * @return the clear bytes
	 */
	public byte[] decrypt (byte[] hex, CryptKey key, HexEncoder encoder)
		throws GeneralSecurityException
	{
		byte[] data = encoder.decode (hex);
		// The data must hold at least the IV plus one cipher block. PKCS5 padding makes every
		// cipher text one block or more, even for empty clear text.
		if (data.length < 2 * _gnBLOCK)		throw new GeneralSecurityException ("encrypted data too short");

		Cipher cipher = Cipher.getInstance (_gsCIPHER);
		cipher.init (Cipher.DECRYPT_MODE, key, new IvParameterSpec (data, 0, _gnBLOCK));
		return cipher.doFinal (data, _gnBLOCK, data.length - _gnBLOCK);
	}

	/**
	 * Hex text of bytes (lower case), and back.
	 */
	public static class HexEncoder
	{
		public String encode (byte[] data)
		{
			return HexFormat.of().formatHex (data);
		}

		/**
		 * @throws IllegalArgumentException for an odd length or a character that is not a hex digit
		 */
		public byte[] decode (byte[] hex)
		{
			return HexFormat.of().parseHex (new String (hex, StandardCharsets.US_ASCII));
		}
	}
}
