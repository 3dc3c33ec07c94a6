package com.sylelin.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A helper class containing functions to encode and decode data using a
 * base 64 encoding method.
 */
public class Base64 {

    /**
     * The alphabet here is a table which maps from integers between
     * 0 and 63 to the Base64 characters; index 64 holds the padding character.
     */
    private static byte[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();
    

    /**
     * A mapping between byte values and the corresponding Base64 digit. This
     * is constructed from the 'alphabet' array.
     */
    private static byte[] decodeTable = new byte[256];

    static {
        // Start every entry at -1, so that padding and unknown bytes decode to nothing.
        for (int i = 0; i < 256; i++) {
            decodeTable[i] = -1;
        }
        // Values 0-25 for A-Z, 26-51 for a-z, 52-61 for 0-9, then 62 and 63 below. This must match
        // the order of alphabet.
        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (26 + i - 'a');
        }
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (52 + i - '0');
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
    }

    /**
     * Encode a stream of data using Base64, and write the encoded data to
     * the given output stream.
     * 
     * @param in the input stream
     * @param out the output stream
     * @throws IOException
     */
    public static void encodeStream(InputStream in, OutputStream out) throws IOException {
        int c;

        // Each pass reads up to three bytes and always writes four characters. The loop ends once
        // a read inside a group returns -1.
        do {
            int bits = 0;
            boolean read_1 = false;
            boolean read_2 = false;

            c = in.read();
            if (c == -1)
                break;

            // The first byte goes to the top 8 of 24 bits once the second shift is applied. For
            // example, "Man" gives 0x4D616E, which becomes digits 19, 22, 5, 46, or "TWFu".
            bits = (c & 0xff) << 8;
            if (c != -1)
                c = in.read();
            if (c != -1) {
                bits |= (c & 0xff);
                read_1 = true;
            }

            bits = bits << 8;
            if (c != -1)
                c = in.read();
            if (c != -1) {
                bits |= (c & 0xff);
                read_2 = true;
            }

            byte[] next = new byte[4];
            // When a byte is missing, its slot takes index 64, the '=' padding. One input byte
            // gives two digits and "==".
            next[3] = alphabet[(read_2 ? bits & 0x3f : 64)];
            bits = bits >> 6;
            next[2] = alphabet[(read_1 ? bits & 0x3f : 64)];
            bits = bits >> 6;
            next[1] = alphabet[bits & 0x3f];
            bits = bits >> 6;
            next[0] = alphabet[bits & 0x3f];

            out.write(next);
        } while (c != -1);
    }

    /**
     * Decode a stream encoded with Base64 and write the decoded data to
     * the given output stream. 
     * 
     * @param in the input stream
     * @param out the output stream
     * @throws IOException
     */
    public static void decodeStream(InputStream in, OutputStream out) throws IOException {
        // b holds the digits accumulated so far, and c is the number of bits not yet emitted.
        int a, b, c, d, c1;
        b = c = d = c1 = 0;

        while ((c1 = in.read()) != -1) {

            byte thisByte = 0;

            if (c1 > 255)
                thisByte = -1;
            else
                thisByte = decodeTable[c1];

            // Negative entries, which are '=', whitespace and any other character, are dropped, so
            // the input need not be padded.
            if (thisByte >= 0) {

                b = b << 6;
                b = b | thisByte;
                c = c + 6;

                // A byte is emitted once 8 bits are pending. Bits shifted out of the top of b are
                // never needed again.
                if (c >= 8) {
                    c = c - 8;
                    a = (b >> c) & 0xff;
                    out.write((byte) a);
                }
            }
        }
    }

    public static byte[] encode(byte[] bytes) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            encodeStream(new ByteArrayInputStream(bytes), bout);
            return bout.toByteArray();
        } catch (Exception e) {
            // In-memory streams do not throw IOException, so a failure here is unexpected and
            // becomes an Error.
            throw new Error("encode: internal error");
        }
    }

    public static byte[] decode(byte[] bytes) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            decodeStream(new ByteArrayInputStream(bytes), bout);
            return bout.toByteArray();
        } catch (Exception e) {
            throw new Error("encode: internal error");
        }
    }
    
    public static void main(String[] args) {
        String a = new String(Base64.encode("avdfgdfgdfsg".getBytes()));
        System.out.println(a);
        System.out.println(new String(Base64.decode(a.getBytes())));
    }
}
