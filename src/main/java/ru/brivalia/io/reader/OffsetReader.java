/*
 * Passes reads straight through to a wrapped reader while keeping running totals of chars
 * delivered and of an estimated byte size. Each delivered char adds one byte, or two when its code
 * is above 255, so reading "Aя" adds 2 chars and 3 bytes.
 */
package ru.brivalia.io.reader;

import java.io.IOException;
import java.io.Reader;

public class OffsetReader extends Reader {
    private Reader _reader;
    private long _countChar;
    private long _countByte;

    public OffsetReader(Reader reader) {
        if (reader == null)
            throw new NullPointerException("reader must be not null");

        _reader = reader;
        _countChar = 0;
        _countByte = 0;
    }

    public long get_count_char() {
        return _countChar;
    }

    public long get_count_byte() {
        return _countByte;
    }

    @Override
    public void close() throws java.io.IOException {
        _reader.close();
    }

    /**
     * Counts one byte per char, plus one when the char code is below 0 or above 255.
     */
    private int calculate_byte(char[] buf, int offset, int count) {
        int cnt = 0;
        for (int i = offset, sz = offset + count; i < sz; ++i) {
            int tmp = buf[i];
            ++cnt;
            if (tmp < 0 || tmp > 255) {
                ++cnt;
            }
        }
        return cnt;
    }

    private void store_calculate_byte(char[] buf, int offset, int count) {
        _countByte += calculate_byte(buf, offset, count);

    }

    @Override
    public int read(char[] buf, int offset, int count) throws java.io.IOException {
        int ret = -1;
        // A -1 result leaves both totals unchanged; any other count, including 0, is added as
        // returned.
        int result = _reader.read(buf, offset, count);
        if (result != -1) {
            _countChar += result;
            store_calculate_byte(buf, offset, result);
            ret = result;
        }

        return ret;
    }
}
