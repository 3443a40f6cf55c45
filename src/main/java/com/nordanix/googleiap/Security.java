/*
 * Checks signed purchase JSON against an RSA public key and turns its orders into VerifiedPurchase
 * objects. generateNonce records each random nonce in a static set, and verifyPurchase only
 * accepts data whose nonce is in that set. It removes the nonce once every order has parsed, so
 * the same data cannot be accepted twice. The key string has each '-' replaced by 'B', is
 * Base64-decoded into an X.509 RSA key, and verify checks the signature with SHA1withRSA. Orders
 * for monthly products also trigger a wallet subscription call and a Flurry event, and gold
 * monthly orders also notify Tapjoy.
 */
package com.nordanix.googleiap;

import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nordanix.platform.android.resdl.Debug;
import com.nordanix.platform.gwallet.GWallet;
import com.nordanix.tools.tapjoy.TapjoyInterface;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods: verifies signed purchase data and keeps track of
 * the nonces of outstanding requests.
 */
public final class Security {
	/**
	 * Nonces handed out by generateNonce and not yet consumed. It is static, so every caller in
	 * the process shares it, and verifyPurchase both reads and removes entries.
	 */
	private static HashSet<Long> sKnownNonces = new HashSet<Long>();

	private static final SecureRandom RANDOM = new SecureRandom();

	// change the '-' to a 'B'
	public static String BASE64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0-AQEFAAOCAQ8AMIIBCgKCAQEAgG4fY9m-0TnsxN+MdTxRoI02vluVL7x3u78rXbJ+aG+5RKQjZHlE4qGHLqSe7T+vZt4FfE+VaHr0tQtE/B+jZhkez1PNjlFeNrVhVGC/fPVtKefWPwDAz+AawrsVQmj3h0C-fyo-m09dCg2wWDnfq42Bz6CFZFyXybu130yKMh+lPnOkeksEKRt4+xFwFlG0jaJHQO3k86juuN9OO7tWlaOrmOo2+06Zutfkc9U6hun3nVO8nEpOBW3PnSMVPE4gLdIFBfb0epojPu5EIxoS5m10QvHllq1jVIlQ5LAYusmAgJjWeM0bDUp/TEey3SaIpFbni6JeNvjkJwFO5krN0wIDAQAB";

	/**
	 * Plain holder for one order entry. notificationId and developerPayload are null when the JSON
	 * lacks them, while a missing orderId becomes an empty string.
	 */
	public static final class VerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(Consts.PurchaseState purchaseState,
				String notificationId, String productId, String orderId,
				long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	/**
	 * Generates a nonce (a random number used once).
	 */
	public static long generateNonce() {
		// If the new value equals a nonce already held, the set is unchanged because a HashSet
		// keeps one copy.
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	private static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// Decoding comes first, so malformed text fails as Base64DecoderException before any
			// key parsing starts.
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Debug.log("Invalid key specification.");
			// Bad key material becomes an unchecked IllegalArgumentException, which passes
			// straight out of verifyPurchase to its caller.
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			Debug.log("Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Removes the specified nonce from the set of previously generated
	 * nonces.
	 */
	public static void removeNonce(long reqId) {
		// Removing a nonce that is not in the set does nothing.
		sKnownNonces.remove(reqId);
	}

	/**
	 * Verifies that the data was signed with the given signature.
	 * 
	 * @param publicKey
	 *            the public key to use for verification.
	 * @param signedData
	 *            the signed JSON string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 */
	private static boolean verify(PublicKey publicKey, String signedData,
			String signature) {
		// Stays false when any of the exceptions below is caught, so every failure reads as
		// unverified rather than throwing.
		boolean verified = false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			// The signature text is Base64-decoded before it is checked against the data bytes fed
			// in above.
			if (!sig.verify(Base64.decode(signature))) {
				Debug.log("Signature verification failed.");
			} else {
				verified = true;
			}
		} catch (NoSuchAlgorithmException e) {
			Debug.log("NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Debug.log("Invalid key specification.");
		} catch (SignatureException e) {
			Debug.log("Signature exception.");
		} catch (Base64DecoderException e) {
			Debug.log("Base64 decoding failed.");
		}
		return verified;
	}

	/**
	 * Verifies the signed purchase data and returns the purchases it
	 * contains, or null if it could not be verified.
	 * 
	 * @param signedData
	 *            the signed JSON string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(
			String signedData, String signature) {
		// Null data is rejected before anything else, so null never reaches verify or the JSON
		// parser.
		if (signedData == null) {
			Debug.log("data is null");
			return null;
		}

		boolean verified = false;
		// A null or empty signature skips checking and leaves verified false. PURCHASED orders are
		// then skipped below, but orders in other states are still returned.
		if (!TextUtils.isEmpty(signature)) {
			// Works on a char copy, so the static field keeps its '-' characters and is converted
			// again on every call.
			char[] chars = BASE64_ENCODED_PUBLIC_KEY.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '-') {
					chars[i] = 'B';
				}
			}

			// The key is rebuilt on each call. A malformed key throws IllegalArgumentException out
			// of this method instead of returning null.
			PublicKey key = generatePublicKey(new String(chars));

			verified = verify(key, signedData, signature);
			if (!verified) {
				Debug.log("signature does not match data.");
				return null;
			}
		}
		Debug.log("Security.VerifyPurchase");
		JSONArray jOrders = null;
		int numTransactions = 0;
		long nonce = 0L;
		try {
			JSONObject jObject = new JSONObject(signedData);

			// optLong yields 0 when nonce is absent or not a number, so such data passes only if 0
			// is a known nonce.
			nonce = jObject.optLong("nonce");
			// A missing orders array gives null and a count of 0, so a known nonce then yields an
			// empty list and is still consumed.
			jOrders = jObject.optJSONArray("orders");
			if (jOrders != null) {
				numTransactions = jOrders.length();
			}
		} catch (JSONException e) {
			Debug.log("Security.VerifyPurchase - JSON failed");

			return null;
		}

		// An unknown nonce was either never generated here or was already consumed. In that case
		// the method returns null and leaves the set untouched.
		if (sKnownNonces.contains(nonce)) {
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();

			for (int i = 0; i < numTransactions; i++) {
				try {
					Debug.log("Security.VerifyPurchase numTransactions - "
							+ numTransactions);
					// getJSONObject, getInt, getString and getLong throw when a key is missing.
					// That aborts the whole batch with null and keeps the nonce.
					JSONObject jElement = jOrders.getJSONObject(i);
					int response = jElement.getInt("purchaseState");
					Consts.PurchaseState purchaseState = Consts.PurchaseState
							.valueOf(response);
					// A completed purchase is only accepted from signed data.
					if (purchaseState == Consts.PurchaseState.PURCHASED
							&& !verified) {
						continue;
					}
					String productId = jElement.getString("productId");

					String packageName = jElement.getString("packageName");
					long purchaseTime = jElement.getLong("purchaseTime");
					String orderId = jElement.optString("orderId", "");
					String notifyId = null;
					if (jElement.has("notificationId")) {
						notifyId = jElement.getString("notificationId");
					}
					String developerPayload = jElement.optString(
							"developerPayload", null);
					Log.e("GluGame", "product ID is " + productId);
					// A productId ending in gold.monthly passes both this test and the inner one,
					// so it gets the wallet call, the Tapjoy call and the Flurry event. One ending
					// in silver.monthly gets everything except Tapjoy.
					if (productId.endsWith("monthly")) {
						Log.e("GluGame", "XXX Sending to GWallet: "
								+ signedData);
						// The whole signed payload is passed, not just this order, and the call
						// repeats for every monthly order in the batch.
						GWallet.getInstance().doSubscribe(null, signedData);
						if (productId.endsWith("gold.monthly")) {
							TapjoyInterface.sendSubscribeComplete("YOUR_TAPJOY_ACTION_ID");
						}
						Map<String, String> myParams = new HashMap<String, String>();
						myParams.put("eventValue", productId);
						Debug.log("Sending flurry productId" + productId);
						FlurryAgent.logEvent("SUBSCRIPTION_PURCHASED", myParams);
					}

					purchases.add(new VerifiedPurchase(purchaseState, notifyId,
							productId, orderId, purchaseTime, developerPayload));
				} catch (JSONException e) {
					Debug.log("JSON exception: ", e);
					return null;
				}
			}
			// The nonce is consumed only after every order has parsed, so later data carrying the
			// same nonce finds no match.
			removeNonce(nonce);
			return purchases;
		} else {
			Debug.log("Nonce not found: " + nonce);
		}
		return null;
	}
}
