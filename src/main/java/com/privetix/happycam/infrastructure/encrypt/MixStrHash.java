/*
 * Derives MD5 digests: a salted login plus type, scrambled and hashed again, or a fixed salt.
 */
package com.privetix.happycam.infrastructure.encrypt;

/**
 * MixStrHash加密
 */
public class MixStrHash {
	/**
	 * mixStrHash
	 */
	public static String mixStrHash(String login, String type) {
		String salt = MD5.getMD5(login + "YOUR_LOGIN_SALT");
		String newPassword = salt + type;

		StringBuffer s1 = new StringBuffer(newPassword);
		StringBuffer s2 = new StringBuffer(newPassword);
		// Reads come from the untouched copy s2, so each pair truly swaps; the string needs at
		// least 31 characters.
		s1.setCharAt(1, s2.charAt(5));
		s1.setCharAt(5, s2.charAt(1));
		s1.setCharAt(2, s2.charAt(30));
		s1.setCharAt(30, s2.charAt(2));
		s1.setCharAt(3, s2.charAt(15));
		s1.setCharAt(15, s2.charAt(3));
		return MD5.getMD5(s1.toString());
	}
	
	/**
	 * 固定盐值的MD5
	 */
	public static String mixStrHashNew(){
		return MD5.getMD5("YOUR_FIXED_SALT");
	}

}
