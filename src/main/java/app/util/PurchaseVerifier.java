/*
 * Verifies a store purchase in three steps. It decodes the Base64 public key and signature, builds
 * an RSA key from the X.509 bytes, and checks the SHA1withRSA signature over the UTF-8 bytes of
 * the signed JSON.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by the store: an RSA (SHA1withRSA) signature against the
 * app's public key, both in Base64.
 */
public final class PurchaseVerifier
{

	/** False for an empty key, JSON or signature, and for any signature that does not match. */
	public static boolean verify(String base64PublicKey, String signedData, String signature) throws GeneralSecurityException
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			return false;
		}
		byte[] keyBytes;
		byte[] signatureBytes;
		try
		{
			keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		// A key that decodes but is not a valid X.509 RSA key throws InvalidKeySpecException. That
		// exception leaves through the declared GeneralSecurityException instead of returning
		// false.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(signatureBytes);
	}
}
