/*
 * Builds four interned public string constants at class load. It unmasks length-prefixed character
 * chunks from two data blocks in turn, then assigns the decoded entries to the fields in an order
 * that differs from the decoding order.
 */
package Brinotia;

public final class StringConstants {
	public static final String FIRST_LABEL;
	public static final String SECOND_LABEL;
	public static final String ZERO_LABEL;
	public static final String THIRD_LABEL;

	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int length = "".length();
		// The first chunk of block one is 18 chars long and the first chunk of block two is 16.
		// Each later chunk length is read from the char just after the previous chunk.
		char chunkLength = '\u0012';
		int offset = -1;
		boolean secondBlock = false;
		// two blocks of length-prefixed chunks, each character masked with a seven-step key
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 65;
						break;
					case 1:
						mask = 4;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 42;
						break;
					case 4:
						mask = 71;
						break;
					case 5:
						mask = 20;
						break;
					default:
						mask = 10;
						break;
				}
				// Each char is XORed with 13 ^ mask, and the mask cycles through seven values by
				// position. For example, position 0 uses 13 ^ 65 = 76, and position 7 reuses that
				// mask.
				chars[index] = (char) (chars[index] ^ (13 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < length) {
				chunkLength = data.charAt(offset);
				continue;
			}
			// After the second block, the loop ends. After the first, it resets data, length,
			// chunk length and offset so that decoding continues into the next decoded slot.
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			data = "";
			length = "".length();
			chunkLength = '\u0010';
			offset = -1;
		}
		// decoded holds the chunks in order across both blocks, and the fields take indices 2, 1,
		// 0 and 3.
		FIRST_LABEL = decoded[2];
		SECOND_LABEL = decoded[1];
		ZERO_LABEL = decoded[0];
		THIRD_LABEL = decoded[3];
	}
	
	/**
	 * Private so that the class, which only holds constants, cannot be instantiated.
	 */
	private StringConstants() {}
}
