/*
 * Checks the character and byte counters of BufferedReader and OffsetReader on short inputs with
 * Cyrillic and Latin-1 letters. The tiny buffer size forces refills at awkward points.
 */
package ru.brivalia.io.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class ReadersTest {

    @Test
    public void readLineKeepsLinesApartAcrossRefillsAndCountsChars() throws Exception {
        // buffer 2: "ab" | "\nа" | "бв" | "\r\n" | "ef": two refills start with a line break
        BufferedReader reader = new BufferedReader(new StringReader("ab\nабв\r\nef"), 2);
        assertEquals("ab", reader.read_line());
        assertEquals("абв", reader.read_line());
        assertEquals("ef", reader.read_line());
        assertNull(reader.read_line());
        // "ab\nабв\r\nef" has 10 chars, counting \r and \n. The three Cyrillic letters add one
        // byte each, giving 13.
        assertEquals(10, reader.get_total_readed_char());
        assertEquals(13, reader.get_total_readed_byte()); // each Cyrillic char counts 2 bytes
    }

    @Test
    public void readEndsWithMinusOneAndCountsBytes() throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader("aбв"), 2);
        char[] buf = new char[8];
        // The first read gets only the 2 chars of the first buffer fill, even though buf has room
        // for 8.
        assertEquals(2, reader.read(buf));
        assertEquals(1, reader.read(buf, 2, 6)); // takes the whole refill, the next refill is empty
        assertEquals(-1, reader.read(buf));
        assertEquals("aбв", new String(buf, 0, 3));
        // 'a' counts 1 byte and 'б' and 'в' count 2 each: 1 + 2 + 2 = 5.
        assertEquals(5, reader.get_total_readed_byte());
    }

    @Test
    public void offsetReaderCountsOneBytePerCharUpTo255() throws Exception {
        OffsetReader reader = new OffsetReader(new StringReader("a b, 1.é-в"));
        char[] buf = new char[4];
        // Reads until -1 so the counters cover the whole input.
        while (reader.read(buf) != -1) {
        }
        // The 10 chars are a, space, b, comma, space, 1, dot, é, dash and в. Only в (above 255)
        // counts 2 bytes, so bytes = 11, while é (233) counts 1.
        assertEquals(10, reader.get_count_char());
        assertEquals(11, reader.get_count_byte());
    }
}
