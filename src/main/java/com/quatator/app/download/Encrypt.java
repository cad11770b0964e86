/*
 * Decrypts Base64 AES/CBC text using a key and an IV that are both taken from getUTCDate, which
 * builds its string from a fixed date. decrypt returns null rather than throwing when anything
 * fails.
 */
package com.quatator.app.download;

import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

	/**
	 * Public mutable strings; Date3 is handed to WebService by PosterAdapter2.
	 */
	public static String Date1 = "50WeQ85ZvUbXQmzu+kZRvw==";
	public static String Date2 = "A7Cs6goRZRs86fuPh/fNIQ==";
	public static String Date3 = "ka7d17FO976JKlK3aPCc6g==";
	public static String Date4 = "Mzw55yIjAAuYFfQblWN7QQ==";

	public static String decrypt(String value) {
		String plainrStr = null;
		try {

			// The key and the IV are the same bytes of this one string.
			String aesData = getUTCDate();

			byte[] data = aesData.getBytes("UTF-8");
			byte[] ivs = aesData.getBytes("UTF-8");
			byte[] clearText = Base64.decode(value, Base64.NO_WRAP);

			// Needs a provider registered as BC; without one, the exception is caught below and
			// null is returned.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

			SecretKeySpec secretKeySpec = new SecretKeySpec(data, "AES");
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivs);

			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, paramSpec);

			byte[] plaintext = cipher.doFinal(clearText);
			plainrStr = new String(plaintext, "UTF-8");
		} catch (Exception e) {
			// Every failure, including a bad key, bad padding or invalid Base64, ends here and
			// leaves the result null.
			e.printStackTrace();
		}

		return plainrStr;
	}

	public static String getUTCDate(){
		// The fixed date is parsed in the device's default time zone and formatted below in UTC.
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
		Date mDate  = null;
		try {
			mDate = sdf1.parse("18-07-1991");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(mDate);

		// The pattern yields 14 characters including two hyphens; each hyphen becomes two
		// characters, which gives 16 bytes, the length of an AES-128 key and of a CBC IV.
		String date = utcTime.replace("-","18");

		return date;
	}

}
