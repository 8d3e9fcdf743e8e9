package cn.pribenix.documentcloud.util;

import java.math.BigInteger;
import java.util.UUID;

public class Base62Util {

	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final BigInteger BASE = BigInteger.valueOf(62);

	/**
	 * UUID 的128位（无符号）以62进制表示
	 */
	public static String convertTo62(UUID uuid) {
		BigInteger value = new BigInteger(1, toBytes(uuid));
		StringBuilder text = new StringBuilder();
		do {
			BigInteger[] qr = value.divideAndRemainder(BASE);
			text.append(DIGITS.charAt(qr[1].intValue()));
			value = qr[0];
		} while (value.signum() > 0);
		return text.reverse().toString();
	}

	public static String convertTo62(String uuid) {
		return convertTo62(UUID.fromString(uuid));
	}

	private static byte[] toBytes(UUID uuid) {
		byte[] bytes = new byte[16];
		long[] halves = { uuid.getMostSignificantBits(), uuid.getLeastSignificantBits() };
		for (int i = 0; i < 16; i++)
			bytes[i] = (byte) (halves[i / 8] >>> (8 * (7 - i % 8)));
		return bytes;
	}
}
