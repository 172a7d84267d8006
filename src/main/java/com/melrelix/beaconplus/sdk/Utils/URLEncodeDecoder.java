/*
 * Converts URLs to and from the Eddystone-URL byte form, where a byte's value is its index into
 * SCHEMES or EXPANSIONS, or otherwise the ASCII char itself. The array index is the wire code in
 * both directions, so the order of both arrays is part of the format. codeAt's first-match search
 * relies on longer entries coming before the shorter ones they start with.
 */
package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL: one scheme prefix byte, then the URL with expansion codes.
 */
public class URLEncodeDecoder {

    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

    /**
     * Codes 0-6 end in a slash and 7-13 don't, so "example.com/" takes the single code 0 rather
     * than 7 followed by a '/'.
     */
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * The scheme prefix code, or null if the URL starts with none. The "www." forms come
     * first, so the first match is the longest.
     */
    public static Byte encodeUriScheme(String url) {
        int scheme = codeAt(SCHEMES, url, 0);
        return scheme < 0 ? null : Byte.valueOf((byte) scheme);
    }

    /**
     * Scheme code, then each expansion code (longest first) or ASCII char 0x21-0x7E; null if
     * the URL cannot be encoded.
     */
    public static byte[] encodeUri(String url) {
        int scheme = codeAt(SCHEMES, url, 0);
        if (scheme < 0)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        int i = SCHEMES[scheme].length();
        while (i < url.length()) {
            int code = codeAt(EXPANSIONS, url, i);
            if (code >= 0) {
                out.write(code);
                i += EXPANSIONS[code].length();
            } else {
                char c = url.charAt(i++);
                // Rejecting control chars, space and non-ASCII also keeps raw bytes out of 0-13,
                // so the decoder never reads one as an expansion.
                if (c <= 0x20 || c >= 0x7F)
                    return null;
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /**
     * The URL of scheme byte and URL bytes; null for an unknown scheme or a reserved byte.
     */
    public static String decodeUrlFromUrlBytes(byte[] bytes) {
        // The & 0xFF turns a negative byte into a large value, so it fails the range check too.
        if (bytes.length == 0 || (bytes[0] & 0xFF) >= SCHEMES.length)
            return null;
        StringBuilder url = new StringBuilder(SCHEMES[bytes[0]]);
        for (int i = 1; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b < EXPANSIONS.length)
                url.append(EXPANSIONS[b]);
            else if (b > 0x20 && b < 0x7F)
                url.append((char) b);
            else
                return null;
        }
        return url.toString();
    }

    private static int codeAt(String[] codes, String url, int offset) {
        for (int i = 0; i < codes.length; i++) {
            if (url.startsWith(codes[i], offset))
                return i;
        }
        return -1;
    }
}
