/*
 * Encodes bytes to standard padded Base64 text and decodes it back, using the 64-character
 * alphabet and a reverse lookup table built once at class load. Encoding packs each three input
 * bytes into four 6-bit indices. Decoding reverses that and stops as soon as the output buffer is
 * full, which is how the padding characters are dropped.
 */
package smile.util;

public class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Reverse index from ASCII code to 6-bit value; characters outside the alphabet, including
	 * '=', stay mapped to 0.
	 */
	private static int[] toInt = new int[128];

	static {
		for (int i = 0; i < ALPHABET.length; i++) {
			toInt[ALPHABET[i]] = i;
		}
	}

	public static String encode (byte[] input) {

		int iLen = input.length;
		// Example: "Ma" (77, 97) has length 2, so 4 chars; the loop emits TWEA from the
		// zero-filled third byte and padding case 2 overwrites the last to give TWE=.
		int oDataLen = (iLen+2)/3*4; // output length including padding
		char[] oDataChar = new char [oDataLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = input[ip++] & 0xff;
			int i1 = ip < iLen ? input[ip++] & 0xff : 0;
			int i2 = ip < iLen ? input[ip++] & 0xff : 0;
			int o0 = i0 >> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >> 6);
			int o3 = i2 & 0x3f;
			oDataChar[op++] = ALPHABET[o0];
			oDataChar[op++] = ALPHABET[o1];
			oDataChar[op++] = ALPHABET[o2];
			oDataChar[op++] = ALPHABET[o3];
		}

		// Add padding
		switch (iLen%3){
		case 1:
			oDataChar[--op] = '=';
			oDataChar[--op] = '=';
			break;

		case 2:
			oDataChar[--op] = '=';
		}

		return new String (oDataChar);
	}

	public static byte[] decode(String data) {

		// Count padding
		boolean paddingFound = data.endsWith("==");

		int padding;
		if (paddingFound)
			padding = 2;
		else if (data.endsWith("=")){
			padding = 1;
		} else
			padding = 0;

		// Output size
		byte[] output = new byte[data.length()*3/4 - padding];

		int oLen = output.length;
		for (int ip = 0, op = 0; ip < data.length(); op++) {
			int i0 = toInt[data.charAt(ip++)];
			int i1 = toInt[data.charAt(ip++)];
			output[op++] = (byte)(((i0 << 2) | (i1 >> 4)) & 0xff);
			if (op >= oLen)
				break;
			int i2 = toInt[data.charAt(ip++)];
			output[op++] = (byte)(((i1 << 4) | (i2 >> 2)) & 0xff);
			if (op >= oLen)
				break;
			int i3 = toInt[data.charAt(ip++)];
			output[op] = (byte)(((i2 << 6) | i3) & 0xff);
		}

		return output;
	}

	/**
	 * Decodes ASCII bytes into dest; the length of dest alone decides where output stops, any
	 * extra room is left untouched, and the 0x7F mask keeps every index inside toInt.
	 */
	public static void decode (byte[] data, byte[] dest){
		for (int ip = 0, op = 0; ip < data.length; op++){
			int i0 = toInt[data[ip++]&0x7F];
			int i1 = toInt[data[ip++]&0x7F];
			dest[op++] = (byte)(((i0 << 2) | (i1 >> 4)) & 0xff);
			if (op >= dest.length)
				break;
			int i2 = toInt[data[ip++]&0x7F];
			dest[op++] = (byte)(((i1 << 4) | (i2 >> 2)) & 0xff);
			if (op >= dest.length)
				break;
			int i3 = toInt[data[ip++]&0x7F];
			dest[op] = (byte)(((i2 << 6) | i3) & 0xff);
		}
	}
}
