/*
 * Makes SHA-1 based ids and turns digests into lowercase hex. getHash hashes the string's
 * default-charset bytes, hands the digest to toHexString, and returns null for an unknown
 * algorithm name.
 */
package de.melsanix.android.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class HashUtility {
	private final static String TAG = HashUtility.class.getSimpleName();
	
	/**
	 * Date.toString has one-second resolution, so a random UUID is added to keep ids created in
	 * the same second distinct. This is also true across createReportUID and createContentUID.
	 */
	public static String createReportUID() {
		return getHash(new Date(System.currentTimeMillis()).toString() + UUID.randomUUID().toString(), "SHA-1");
	}

	public static String createContentUID() {
		return getHash(new Date(System.currentTimeMillis()).toString() + UUID.randomUUID().toString(), "SHA-1");
	}

	public static String getHash(String contentBody, String type) {

		String rtn = null;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance(type);
			messageDigest.update(contentBody.getBytes());

			byte[] digest = messageDigest.digest();

			rtn = toHexString(digest);

		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, e.getMessage());
		}

		Log.d(TAG, type + " hash = " + rtn);
		return rtn;
	}

	public static String toHexString(byte[] bytes) {

		String rtn = null;

		for (int i = 0; i < bytes.length; i++) {
			// Masking gives 0–255, so -1 becomes ff, not ffffffff. One-digit results are padded,
			// so 10 gives 0a; each byte therefore adds two characters, 40 in all for a SHA-1
			// digest.
			String tmp = Integer.toHexString(bytes[i] & 0xff);

			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}

			// An empty array leaves rtn null, so null is returned rather than an empty string.
			if (rtn == null) {
				rtn = tmp;
			} else {
				rtn += tmp;
			}
		}

		return rtn;
	}
}
