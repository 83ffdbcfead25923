/*
 * Builds the shared interned string text once at class load by XOR-masking each character of a
 * literal with a key chosen by its position.
 */
package Brinotia;

public final class Constants {
    public static final String text;

    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int index = 0;
        // each character is XORed with a key that depends on its position
        do {
            int key;
            // The key table repeats every seven positions: index 9 gives 9 % 7 = 2, which selects
            // key 106.
            switch (index % 7) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 47;
                    break;
                case 4:
                    key = 49;
                    break;
                case 5:
                    key = 60;
                    break;
                default:
                    key = 50;
                    break;
            }
            // The mask applied is 113 XOR key, so with key 106 the character is XORed with 27.
            chars[index] = (char) (chars[index] ^ (113 ^ key));
            index++;
        } while (index < length);
        text = new String(chars).intern();
    }

    private Constants() {
    }
}
