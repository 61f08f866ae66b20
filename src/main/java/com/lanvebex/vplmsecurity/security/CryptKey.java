package com.lanvebex.vplmsecurity.security;

import javax.crypto.spec.SecretKeySpec;

/**
 * AES key made by CryptService from a shared secret.
 */
public class CryptKey extends SecretKeySpec
{
	/**
	 * The constructor is package-private, so only classes of this package build keys.
	 */
	CryptKey (byte[] key)
	{
		super (key, "AES");
	}
}
