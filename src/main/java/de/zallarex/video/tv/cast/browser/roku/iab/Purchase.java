/*
 * Holds one purchase as the billing service reported it, and checks the service's signature over
 * the exact purchase JSON with the app's base64 public key; BillingHelper creates one from each
 * data-and-signature pair.
 */
package de.zallarex.video.tv.cast.browser.roku.iab;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase JSON, the service's signature of
 * that JSON, and the app's public key to check the signature with.
 */
public class Purchase
{
	String sku;
	String originalJson;
	String signature;
	String publicKey;

	public Purchase(String json, String signature, String publicKey) throws JSONException
	{
		// productId is required: JSON without it throws JSONException, so such data never becomes
		// a Purchase.
		this.sku = new JSONObject(json).getString("productId");
		this.originalJson = json;
		this.signature = signature;
		this.publicKey = publicKey;
	}

	public String getSku()
	{
		return sku;
	}

	/**
	 * True only if the signature is a SHA1withRSA signature of the purchase JSON under the public
	 * key. A key or signature that cannot be decoded or does not verify gives false, never an
	 * exception.
	 */
	public boolean verifySignature()
	{
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(publicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact string received, so the JSON is hashed as sent, in
			// UTF-8, and never re-serialized.
			verifier.update(originalJson.getBytes("UTF-8"));
			return verifier.verify(decode(signature));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Turns a base64 decoding failure into a ShopException, which the catch in verifySignature
	 * turns into false.
	 */
	static byte[] decode(String base64) throws ShopException
	{
		try
		{
			return Base64.decode(base64, Base64.DEFAULT);
		}
		catch(IllegalArgumentException e)
		{
			throw new ShopException("Not base64: " + base64);
		}
	}
}
