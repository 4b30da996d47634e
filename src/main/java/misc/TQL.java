/*
 * Replaces each escape made of a backslash, a u and four hex digits with the char it encodes and
 * copies all other text, so a, backslash, u, 0041, b becomes "aAb".
 */
package misc;

public class TQL {
    /**
     * Null input throws inside the try while p is still -1, so the loop stops and an empty string
     * is returned.
     */
    public static String decodeMiscUnicode(String theString) {
        StringBuffer before = new StringBuffer();
        int i = 0;
        int p = -1;
        while (i > -1) {
            try {
                p = theString.indexOf("\\u", i);
                if (p != -1) {
                    before.append(theString.substring(i, p));
                    // i moves past the six-character escape; if fewer than four characters follow,
                    // substring throws and the catch rewinds.
                    i = p + 6;
                    String str = theString.substring(p + 2, i);

                    // Four hex digits give at most FFFF, which fits a char.
                    char c = (char) Integer.parseInt(str, 16);
                    Character ch = new Character(c);
                    before.append(ch.toString());
                } else {
                    before.append(theString.substring(i));
                    break;
                }
            } catch (Exception e) {
                // A short or non-hex escape is kept as it is, and decoding goes on after it.
                if (p == -1) {
                    break;
                }
                before.append("\\u");
                // Restarting just after the backslash and u copies the rest as plain text, so a
                // trailing backslash, u, 12 comes out unchanged.
                i = p + 2;
            }
        }
        return before.toString();
    }
}
