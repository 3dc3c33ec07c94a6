/*
 * Encodes bytes into Base64-style text using a custom 64-character table, with '=' as padding, and
 * decodes such text back, either between streams or between byte arrays. The static block inverts
 * customAlphabet into decodeTable, so the encoder and decoder agree only while both use that same
 * string. The array helpers run the stream methods over in-memory streams.
 */
package com.sylelin.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 自定义包含ASCII 可显示字符的编码密码表
 *
 */
public class CustomBase64 {

    
    /**
     * 自定义编码码表
     */
    private static  byte[] customAlphabet ="NOcHLQT6hiwqEbfBXPMaYSvVrpgesm5U1lW72z4oDJ8AF9uRyGknKdZjxt30IC+/=".getBytes();
    
    /**
     * A mapping between byte values and the corresponding Base64 digit. This
     * is constructed from the 'customAlphabet' array.
     */
    private static byte[] decodeTable = new byte[256];

    static {
        // Every byte value starts at -1, so the decoder skips any character outside the table,
        // including '=', whitespace and line breaks.
        for (int i = 0; i < 256; i++) {
            decodeTable[i] = -1;
        }
        // Only the first 64 characters are mapped, each to its position, so the padding character
        // at index 64 stays -1. All table characters are ASCII, so a byte used as an index stays
        // within 0..127.
        for (int i = 0; i < 64; i++) {
            decodeTable[customAlphabet[i]] = (byte) i;
        }
    }

    /**
     * Encode a stream of data using Base64, and write the encoded data to
     * the given output stream.
     * 
     * @param in the input stream
     * @param out the output stream
     * @throws IOException
     */
    public static void encodeStream(InputStream in, OutputStream out)
            throws IOException
    {
        int c;

        // Each pass reads up to three bytes and writes exactly four characters; empty input writes
        // nothing.
        do {
            int bits = 0;
            boolean read_1 = false;
            boolean read_2 = false;

            c = in.read();
            if (c == -1) {
                break;
            }

            // The bytes are packed big-endian into 24 bits. If the second read hits end of stream,
            // c stays -1, so the third read is skipped and the loop ends after this group.
            bits = (c & 0xff) << 8;
            if (c != -1) {
                c = in.read();
            }
            if (c != -1) {
                bits |= (c & 0xff);
                read_1 = true;
            }

            bits = bits << 8;
            if (c != -1) {
                c = in.read();
            }
            if (c != -1) {
                bits |= (c & 0xff);
                read_2 = true;
            }

            byte[] next = new byte[4];
            // Each missing byte turns its slot into the padding character at index 64. Example:
            // the single byte 0xFF gives bits 0xFF0000, so the output is table entries 63 and 48
            // followed by two padding characters.
            next[3] = customAlphabet[(read_2 ? bits & 0x3f : 64)];
            bits = bits >> 6;
            next[2] = customAlphabet[(read_1 ? bits & 0x3f : 64)];
            bits = bits >> 6;
            next[1] = customAlphabet[bits & 0x3f];
            bits = bits >> 6;
            next[0] = customAlphabet[bits & 0x3f];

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
    public static void decodeStream(InputStream in, OutputStream out)
            throws IOException
    {
        int a, b, c, d, c1;
        b = c = d = c1 = 0;

        // Each table character adds six bits to b, and c counts the bits not yet written; once
        // eight are available the top eight are emitted. Four characters give 24 bits and three
        // bytes. Two characters give 12 bits: one byte is written and the last four bits are
        // dropped, which is how a padded final group ends. Only the low bits of b are read, so
        // high bits shifting out do not matter.
        while ((c1 = in.read()) != -1) {

            byte thisByte = 0;

            // This keeps any value above 255 from indexing past the 256-entry table.
            if (c1 > 255) {
                thisByte = -1;
            } else {
                thisByte = decodeTable[c1];
            }

            if (thisByte >= 0) {

                b = b << 6;
                b = b | thisByte;
                c = c + 6;

                if (c >= 8) {
                    c = c - 8;
                    a = (b >> c) & 0xff;
                    out.write((byte) a);
                }
            }
        }
    }

    /**
     * Any exception is printed and rethrown as an unchecked Error that carries the exception's
     * text.
     */
    public static byte[] encode(byte[] bytes) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            encodeStream(new ByteArrayInputStream(bytes), bout);
            return bout.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Error("encode: internal error: " + e);
        }
    }

    /**
     * Characters outside the table are skipped rather than reported, so malformed text does not
     * make this fail.
     */
    public static byte[] decode(byte[] bytes) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            decodeStream(new ByteArrayInputStream(bytes), bout);
            return bout.toByteArray();
        }
        catch (Exception e) {
            throw new Error("encode: internal error: " + e);
        }
    }
    
    /**
     * Prints the encoding of a sample string, converted to bytes with the platform default
     * charset, then prints the decoding of a fixed encoded string.
     */
    static void main(String[] args) {
        
        byte[] bytes = encode("sadkfjks\u9178\u78b1\u5ea6\u770b\u7c7b\u592b\u541b\u963f\u745f\u627d\u8defsdlkfjasl ewriwu\u9178\u78b1\u5ea6\u5c01\u53e3\u673a\u7ef4\u5c14aaaa".getBytes());
        System.out.println(new String(bytes));
        
        bytes = decode("HzpnXLp9cNVmXqXmHzKLRJV9RSKLHzKmcqp9XqXmHzKLcqp9XqXmHzKLRJU=".getBytes());
        System.out.println(new String(bytes));
    }
}
