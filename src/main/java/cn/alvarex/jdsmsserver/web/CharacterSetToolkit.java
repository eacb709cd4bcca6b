/*
 * Converts between Java strings and two other forms. ascii2Unicode writes text in properties-file
 * style, escaping separators and control characters and turning characters outside the printable
 * ASCII range into backslash-u escapes with four hex digits. The four-argument unicode2Ascii
 * decodes such text back. ascii2UnicodeBytes splits each char into a high and a low byte, and the
 * other two unicode2Ascii overloads rebuild chars from those pairs. Apart from a fixed hex digit
 * table, the methods keep no state.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.UnsupportedEncodingException;

public class CharacterSetToolkit {
    private static final char[] HEX_DIGITS;

    static {
        HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    }

    /**
     * Masks to the low four bits so any int selects one of sixteen uppercase hex digits; for
     * example, 0x1B gives 'B'.
     */
    private static char hexDigit(int digit) {
        return HEX_DIGITS[digit & 15];
    }

    public static String ascii2Unicode(String str, boolean escapeSpace) {
        int len = str.length();
        int bufLen = len * 2;
        // len * 2 overflows to a negative for very long strings, so the capacity is clamped. The
        // StringBuffer still grows past this estimate when six-character escapes appear.
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }
        StringBuffer buf = new StringBuffer(bufLen);
        for (int i = 0; i < len; i++) {
            char aChar = str.charAt(i);
            // Characters from '>' to '~' pass through unchanged except the backslash, which is
            // doubled; all others go to the switch.
            if ((aChar > '=') && (aChar < 127)) {
                if (aChar == '\\') {
                    buf.append('\\').append('\\');
                } else
                    buf.append(aChar);
            } else
                switch (aChar) {
                case ' ':
                    // A space is escaped only as the first character or when escapeSpace is set.
                    // For example, " a b" becomes backslash, space, a, space, b.
                    if ((i == 0) || (escapeSpace))
                        buf.append('\\');
                    buf.append(' ');
                    break;
                case '\t':
                    buf.append('\\').append('t');
                    break;
                case '\n':
                    buf.append('\\').append('n');
                    break;
                case '\f':
                    buf.append('\\').append('f');
                    break;
                case '\r':
                    buf.append('\\').append('r');
                    break;
                case '!':
                case '#':
                case ':':
                case '=':
                    buf.append('\\').append(aChar);
                    break;
                default:
                    // Characters below space or above '~' become a backslash, 'u' and four
                    // uppercase hex digits of the char code, so 0x4E2D gives digits 4E2D. Other
                    // printable characters, such as digits or quotes, are copied as they are.
                    if ((aChar < ' ') || (aChar > '~')) {
                        buf.append('\\').append('u');
                        buf.append(hexDigit(aChar >> 12 & 0xF));
                        buf.append(hexDigit(aChar >> 8 & 0xF));
                        buf.append(hexDigit(aChar >> 4 & 0xF));
                        buf.append(hexDigit(aChar & 0xF));
                    } else {
                        buf.append(aChar);
                    }
                }
        }
        return buf.toString();
    }

    /**
     * Writes each char as two bytes, high byte then low byte, with no escaping. For example, 'A'
     * (0x0041) gives 0x00 then 0x41, so the array is always twice the string length.
     */
    public static byte[] ascii2UnicodeBytes(String str, boolean escapeSpace) {
        int len = str.length();
        int bufLen = len * 2;
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }
        byte[] buf = new byte[bufLen];
        for (int i = 0; i < len; i++) {
            char aChar = str.charAt(i);
            buf[(2 * i)] = ((byte) (aChar >> 8));
            // Shifting left then right inside an int keeps the char value, and the byte cast keeps
            // only its low eight bits.
            buf[(2 * i + 1)] = ((byte) (aChar << 8 >> 8));
        }
        return buf;
    }

    /**
     * Decodes len chars of recvData starting at start into convtBuf, which is replaced by a new
     * array when it is shorter than len. Each escape keeps or shrinks its length, so the output
     * never needs more than len chars. A replacement array is not handed back to the caller; only
     * the returned String carries the result.
     */
    public static String unicode2Ascii(char[] recvData, int start, int len,
            char[] convtBuf) {
        if (convtBuf.length < len) {
            int buflen = len;
            if (buflen < 0) {
                buflen = Integer.MAX_VALUE;
            }
            convtBuf = new char[buflen];
        }
        int end = start + len;
        char[] in = recvData;
        char[] out = convtBuf;
        int start0 = start;
        int off = 0;
        while (start0 < end) {
            char aChar = in[(start0++)];
            if (aChar == '\\') {
                aChar = in[(start0++)];
                if (aChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = in[(start0++)];
                        switch (aChar) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            // Hex digits build the value four bits at a time. For example, 4, E,
                            // 2, D give 4, then 78, then 1250 and finally 20013, which is 0x4E2D.
                            value = (value << 4) + aChar - 48;
                            break;
                        case ':':
                        case ';':
                        case '<':
                        case '=':
                        case '>':
                        case '?':
                        case '@':
                        default:
                            // Any character that is not a hex digit among the four prints the
                            // index just past it and throws.
                            System.out.println(start0);
                            throw new IllegalArgumentException(
                                    "Malformed   \\uxxxx   encoding.");
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            value = (value << 4) + 10 + aChar - 97;
                            break;
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            value = (value << 4) + 10 + aChar - 65;
                        }
                    }
                    out[(off++)] = (char) value;
                } else {
                    // \t, \r, \n and \f keep their backslash
                    switch (aChar) {
                    case 't':
                    case 'r':
                    case 'n':
                    case 'f':
                        out[(off++)] = '\\';
                    }
                    // Other escaped characters lose their backslash, so an escaped ':' becomes ':'
                    // and a doubled backslash becomes one.
                    out[(off++)] = aChar;
                }
            } else {
                out[(off++)] = aChar;
            }
        }
        return new String(out, 0, off);
    }

    /**
     * Rebuilds chars from high/low byte pairs as written by ascii2UnicodeBytes. The low byte is
     * masked so its sign does not spread into the high bits, and an odd trailing byte is dropped.
     */
    public static String unicode2Ascii(byte[] recvData) {
        char[] recv = new char[recvData.length / 2];
        for (int i = 0; i < recv.length; i++) {
            recv[i] = ((char) (recvData[(2 * i)] << 8 | recvData[(2 * i + 1)] & 0xFF));
        }
        return new String(recv);
    }

    /**
     * Same pairing over a char array, treating each element as one byte. Only the low eight bits
     * of the high element survive the char cast, and the low element is masked to eight bits.
     */
    public static String unicode2Ascii(char[] recvData) {
        char[] recv = new char[recvData.length / 2];
        for (int i = 0; i < recv.length; i++) {
            recv[i] = ((char) (recvData[(2 * i)] << 8 | recvData[(2 * i + 1)] & 0xFF));
        }
        return new String(recv);
    }

    /**
     * Encodes a fixed mixed-script sample, prints the length of a fixed hex string beside the byte
     * count, then prints every byte. Each char yields four hex digits but two bytes, so matching
     * data gives a hex length twice the byte count.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        byte[] bt = ascii2UnicodeBytes(
                "<示例短信服务器V3.4欢迎您使用 www.demo-gateway.example>割り当てられないというのが問題です。これを解決したいです。また、共通",
                false);
        System.out
                .println("长度1："
                        + "003C91D17B1B77ED4FE1670D52A1566800560033002E00346B228FCE60A84F7F75280020007700770077002E00730065006E00640073006D0073002E0063006E003E5272308A5F5330663089308C306A3044306830443046306E304C554F984C3067305930023053308C309289E36C7A3057305F3044306730593002307E305F30015171901A"
                        .length());
        System.out.println("长度：" + bt.length);
        for (byte b : bt)
            System.out.println(b);
    }
}
