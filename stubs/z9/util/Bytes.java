// Stand-in for the host platform's class z9.util.Bytes.
package z9.util;

import java.util.HexFormat;

public class Bytes {
    // Throws IllegalArgumentException for an odd length or a non-hex character.
    public static byte[] fromHexString(String hex) { return HexFormat.of().parseHex(hex); }
}
