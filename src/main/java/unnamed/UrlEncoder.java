package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Form-encodes text for a query string, as CLDC has no java.net.URLEncoder: the text's UTF-8
 * bytes are kept for letters, digits and "-_.*", a space becomes "+", any other byte "%XX".
 */
public final class UrlEncoder {

    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform charset, so non-ASCII text may encode to other bytes.
            bytes = text.getBytes();
        }
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask gives 0..255, so bytes above 0x7F are not negative, e.g. "é" becomes C3 A9,
            // written "%C3%A9".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.*".indexOf(b) >= 0) {
                encoded.append((char) b);
            } else if (b == ' ') {
                encoded.append('+');
            } else {
                // The high and low four bits pick two hex digits, e.g. "/" (0x2F) becomes "%2F".
                encoded.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
            }
        }
        return encoded.toString();
    }
}
