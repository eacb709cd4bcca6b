/*
 * Maps Unicode characters to the GSM 03.38 code values 0 to 127 used in SMS. A static initializer
 * fills a character-to-code table with 128 entries, then inverts it into a 128-slot
 * code-to-character array. encode looks up every character of its input in the first table and
 * returns a string whose chars carry the code values. It fails on the first character that has no
 * entry. Both tables are static and built once when the class loads, so encode needs no setup call
 * first.
 */
package cn.alvarex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>GSM 0338 character set. This set of characters is used in the GSM
 * SMS protocol.</p>
 */
public class GSM0338 {
    /**
     * Forward table keyed by Unicode char, valued with a code from 0 to 127; it is written only in
     * the static block below and afterwards only read by encode.
     */
    private static Hashtable<Character, Byte> charToGsm;

    /**
     * Reverse table indexed by code; its length of 128 matches the code range, so slot n holds the
     * char whose code is n.
     */
    private static char[] gsmToChar;

    static {
        gsmToChar = new char[128];
        // 160 is only the starting capacity; Hashtable grows as needed, so the number of entries
        // put below is not bounded by it.
        charToGsm = new Hashtable<Character, Byte>(160);
        // Each entry maps one char to its code, and the codes run 0 to 127 in order with none
        // repeated; for example '@' maps to 0, '$' to 2, 'A' to 65 and 'a' to 97.
        charToGsm.put(new Character('@'), new Byte((byte) 0));
        charToGsm.put(new Character('\u00a3'), new Byte((byte) 1));
        charToGsm.put(new Character('$'), new Byte((byte) 2));
        charToGsm.put(new Character('\u00a5'), new Byte((byte) 3));
        charToGsm.put(new Character('\u00e8'), new Byte((byte) 4));
        charToGsm.put(new Character('\u00e9'), new Byte((byte) 5));
        charToGsm.put(new Character('\u00f9'), new Byte((byte) 6));
        charToGsm.put(new Character('\u00ec'), new Byte((byte) 7));
        charToGsm.put(new Character('\u00f2'), new Byte((byte) 8));
        charToGsm.put(new Character('\u00e7'), new Byte((byte) 9));
        charToGsm.put(new Character('\n'), new Byte((byte) 10));
        charToGsm.put(new Character('\u00d8'), new Byte((byte) 11));
        charToGsm.put(new Character('\u00f8'), new Byte((byte) 12));
        charToGsm.put(new Character('\r'), new Byte((byte) 13));
        charToGsm.put(new Character('\u00c5'), new Byte((byte) 14));
        charToGsm.put(new Character('\u00e5'), new Byte((byte) 15));
        charToGsm.put(new Character('\u0394'), new Byte((byte) 16));
        charToGsm.put(new Character('_'), new Byte((byte) 17));
        charToGsm.put(new Character('\u03a6'), new Byte((byte) 18));
        charToGsm.put(new Character('\u0393'), new Byte((byte) 19));
        charToGsm.put(new Character('\u039b'), new Byte((byte) 20));
        charToGsm.put(new Character('\u03a9'), new Byte((byte) 21));
        charToGsm.put(new Character('\u03a0'), new Byte((byte) 22));
        charToGsm.put(new Character('\u03a8'), new Byte((byte) 23));
        charToGsm.put(new Character('\u03a3'), new Byte((byte) 24));
        charToGsm.put(new Character('\u0398'), new Byte((byte) 25));
        charToGsm.put(new Character('\u039e'), new Byte((byte) 26));
        charToGsm.put(new Character('\u00a0'), new Byte((byte) 27));
        charToGsm.put(new Character('\u00c6'), new Byte((byte) 28));
        charToGsm.put(new Character('\u00e6'), new Byte((byte) 29));
        charToGsm.put(new Character('\u00df'), new Byte((byte) 30));
        charToGsm.put(new Character('\u00c9'), new Byte((byte) 31));
        charToGsm.put(new Character(' '), new Byte((byte) 32));
        charToGsm.put(new Character('!'), new Byte((byte) 33));
        charToGsm.put(new Character('"'), new Byte((byte) 34));
        charToGsm.put(new Character('#'), new Byte((byte) 35));
        charToGsm.put(new Character('\u00a4'), new Byte((byte) 36));
        charToGsm.put(new Character('%'), new Byte((byte) 37));
        charToGsm.put(new Character('&'), new Byte((byte) 38));
        charToGsm.put(new Character('\''), new Byte((byte) 39));
        charToGsm.put(new Character('('), new Byte((byte) 40));
        charToGsm.put(new Character(')'), new Byte((byte) 41));
        charToGsm.put(new Character('*'), new Byte((byte) 42));
        charToGsm.put(new Character('+'), new Byte((byte) 43));
        charToGsm.put(new Character(','), new Byte((byte) 44));
        charToGsm.put(new Character('-'), new Byte((byte) 45));
        charToGsm.put(new Character('.'), new Byte((byte) 46));
        charToGsm.put(new Character('/'), new Byte((byte) 47));
        charToGsm.put(new Character('0'), new Byte((byte) 48));
        charToGsm.put(new Character('1'), new Byte((byte) 49));
        charToGsm.put(new Character('2'), new Byte((byte) 50));
        charToGsm.put(new Character('3'), new Byte((byte) 51));
        charToGsm.put(new Character('4'), new Byte((byte) 52));
        charToGsm.put(new Character('5'), new Byte((byte) 53));
        charToGsm.put(new Character('6'), new Byte((byte) 54));
        charToGsm.put(new Character('7'), new Byte((byte) 55));
        charToGsm.put(new Character('8'), new Byte((byte) 56));
        charToGsm.put(new Character('9'), new Byte((byte) 57));
        charToGsm.put(new Character(':'), new Byte((byte) 58));
        charToGsm.put(new Character(';'), new Byte((byte) 59));
        charToGsm.put(new Character('<'), new Byte((byte) 60));
        charToGsm.put(new Character('='), new Byte((byte) 61));
        charToGsm.put(new Character('>'), new Byte((byte) 62));
        charToGsm.put(new Character('?'), new Byte((byte) 63));
        charToGsm.put(new Character('\u00a1'), new Byte((byte) 64));
        charToGsm.put(new Character('A'), new Byte((byte) 65));
        charToGsm.put(new Character('B'), new Byte((byte) 66));
        charToGsm.put(new Character('C'), new Byte((byte) 67));
        charToGsm.put(new Character('D'), new Byte((byte) 68));
        charToGsm.put(new Character('E'), new Byte((byte) 69));
        charToGsm.put(new Character('F'), new Byte((byte) 70));
        charToGsm.put(new Character('G'), new Byte((byte) 71));
        charToGsm.put(new Character('H'), new Byte((byte) 72));
        charToGsm.put(new Character('I'), new Byte((byte) 73));
        charToGsm.put(new Character('J'), new Byte((byte) 74));
        charToGsm.put(new Character('K'), new Byte((byte) 75));
        charToGsm.put(new Character('L'), new Byte((byte) 76));
        charToGsm.put(new Character('M'), new Byte((byte) 77));
        charToGsm.put(new Character('N'), new Byte((byte) 78));
        charToGsm.put(new Character('O'), new Byte((byte) 79));
        charToGsm.put(new Character('P'), new Byte((byte) 80));
        charToGsm.put(new Character('Q'), new Byte((byte) 81));
        charToGsm.put(new Character('R'), new Byte((byte) 82));
        charToGsm.put(new Character('S'), new Byte((byte) 83));
        charToGsm.put(new Character('T'), new Byte((byte) 84));
        charToGsm.put(new Character('U'), new Byte((byte) 85));
        charToGsm.put(new Character('V'), new Byte((byte) 86));
        charToGsm.put(new Character('W'), new Byte((byte) 87));
        charToGsm.put(new Character('X'), new Byte((byte) 88));
        charToGsm.put(new Character('Y'), new Byte((byte) 89));
        charToGsm.put(new Character('Z'), new Byte((byte) 90));
        charToGsm.put(new Character('\u00c4'), new Byte((byte) 91));
        charToGsm.put(new Character('\u00d6'), new Byte((byte) 92));
        charToGsm.put(new Character('\u00d1'), new Byte((byte) 93));
        charToGsm.put(new Character('\u00dc'), new Byte((byte) 94));
        charToGsm.put(new Character('\u00a7'), new Byte((byte) 95));
        charToGsm.put(new Character('\u00bf'), new Byte((byte) 96));
        charToGsm.put(new Character('a'), new Byte((byte) 97));
        charToGsm.put(new Character('b'), new Byte((byte) 98));
        charToGsm.put(new Character('c'), new Byte((byte) 99));
        charToGsm.put(new Character('d'), new Byte((byte) 100));
        charToGsm.put(new Character('e'), new Byte((byte) 101));
        charToGsm.put(new Character('f'), new Byte((byte) 102));
        charToGsm.put(new Character('g'), new Byte((byte) 103));
        charToGsm.put(new Character('h'), new Byte((byte) 104));
        charToGsm.put(new Character('i'), new Byte((byte) 105));
        charToGsm.put(new Character('j'), new Byte((byte) 106));
        charToGsm.put(new Character('k'), new Byte((byte) 107));
        charToGsm.put(new Character('l'), new Byte((byte) 108));
        charToGsm.put(new Character('m'), new Byte((byte) 109));
        charToGsm.put(new Character('n'), new Byte((byte) 110));
        charToGsm.put(new Character('o'), new Byte((byte) 111));
        charToGsm.put(new Character('p'), new Byte((byte) 112));
        charToGsm.put(new Character('q'), new Byte((byte) 113));
        charToGsm.put(new Character('r'), new Byte((byte) 114));
        charToGsm.put(new Character('s'), new Byte((byte) 115));
        charToGsm.put(new Character('t'), new Byte((byte) 116));
        charToGsm.put(new Character('u'), new Byte((byte) 117));
        charToGsm.put(new Character('v'), new Byte((byte) 118));
        charToGsm.put(new Character('w'), new Byte((byte) 119));
        charToGsm.put(new Character('x'), new Byte((byte) 120));
        charToGsm.put(new Character('y'), new Byte((byte) 121));
        charToGsm.put(new Character('z'), new Byte((byte) 122));
        charToGsm.put(new Character('\u00e4'), new Byte((byte) 123));
        charToGsm.put(new Character('\u00f6'), new Byte((byte) 124));
        charToGsm.put(new Character('\u00f1'), new Byte((byte) 125));
        charToGsm.put(new Character('\u00fc'), new Byte((byte) 126));
        charToGsm.put(new Character('\u00e0'), new Byte((byte) 127));

        // Inverts the forward table; because each code 0 to 127 occurs exactly once above, every
        // slot of gsmToChar gets set and the enumeration order does not change the result.
        Enumeration gsm0338Table = charToGsm.keys();
        while (gsm0338Table.hasMoreElements()) {
            Character key = (Character) gsm0338Table.nextElement();
            char cKey = key.charValue();

            Byte value = (Byte) charToGsm.get(key);
            // byteValue is signed, so this indexing works only while every code stays below 128; a
            // code of 128 or more would be stored as a negative byte and throw
            // ArrayIndexOutOfBoundsException here.
            int nValue = value.byteValue();
            gsmToChar[nValue] = cKey;
        }
    }

    /**
     * Encode Unicode string to GSM0338 encoded string.
     * @param text Unicode string
     * @return GSM0338 encoded string
     * @exception CharacterCodingException Can't encode the Unicode string.
     */
    public static String encode(String text)
        throws CharacterCodingException {
        // Null text fails here with NullPointerException, and empty text returns an empty string;
        // the output always has exactly one char per input char, with no packing of codes into
        // fewer chars.
        char[] textChar = text.toCharArray();
        StringBuilder stb = new StringBuilder();
        for (int i = 0; i < textChar.length; i++) {
            char c = textChar[i];
            Character ch = new Character(c);
            // The first char missing from the table, such as '{', aborts the whole call with a
            // CharacterCodingException that carries no detail, so no partial result is returned.
            if (charToGsm.get(ch) == null) {
                throw new CharacterCodingException();
            }
            // Casting the byte to char keeps its numeric value: for "aa$" the result holds the
            // chars 97, 97 and 2.
            stb.append((char) charToGsm.get(ch).byteValue());
        }
        return stb.toString();
    }

    /**
     * Prints sample encodings; getBytes uses the platform default charset, and an ASCII-compatible
     * default turns each char from 0 to 127 into one byte of the same value.
     */
    public static void main(String[] args) throws CharacterCodingException, UnsupportedEncodingException {
    	String text="aa$";
    	String result = encode(text);
    	System.out.println("result="+result);
    	// With such a default this prints [97, 97, 2] for "aa$".
    	System.out.println(Arrays.toString(result.getBytes()));
    	System.out.println(Arrays.toString(encode(text).getBytes()));
    	byte[] byt={0x02};
    	System.out.println( Arrays.toString(byt));
    	
    	// Replacing '$' with char 2 by hand gives the same bytes as encoding "a$", namely [97, 2],
    	// because encode only substitutes code values.
    	System.out.println( Arrays.toString("a$".replace('$', (char) 0x02 ).getBytes()));
    }
}
