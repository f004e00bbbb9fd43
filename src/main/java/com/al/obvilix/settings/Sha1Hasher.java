/*
 * Hashes a string's ASCII bytes with SHA-1 and returns the 20-byte digest as Base64 text, 28
 * characters before any line break the flags add.
 */
package com.al.obvilix.settings;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {

/**
 * Shared by every call, so changing it alters all later results.
 */
public static int base64Flags=0;
	
	private static String encodeBase64(byte[] input) {
		return new StringBuffer().append(Base64.encodeToString(input, 0, input.length, Sha1Hasher.base64Flags)).toString();
	}

	public static String sha1Base64(String msg){ 
		MessageDigest sha1=null;
		String strEncoded="";
		try {
		    sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
	        Log.e("myapp",  "Error initializing SHA1 message digest");
		}
		
		try {
			// Characters outside ASCII are encoded as the charset's replacement byte before
			// hashing.
			sha1.update((msg).getBytes("ASCII"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] hashByte;
		hashByte = sha1.digest();
		
		strEncoded=encodeBase64(hashByte);
		
		return strEncoded;
		
	}
			

}
