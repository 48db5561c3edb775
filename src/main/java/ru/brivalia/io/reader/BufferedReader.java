/*
 * Wraps a Reader with its own char buffer and hands out either whole lines (read_line) or raw
 * chars (read), both drawing on the same _buffer, _offset and _count, so calls to the two can be
 * mixed and continue from the same position. The buffer is refilled only when fully consumed, and
 * once the wrapped reader returns -1 that is kept in _count as a permanent end-of-stream state.
 * Running totals of chars and of an estimated byte size are kept for callers through the two
 * getters.
 */
package ru.brivalia.io.reader;

import java.io.IOException;
import java.io.Reader;

public class BufferedReader extends Reader {
    /**
     * Size of the char buffer for the one-argument constructor; a custom size must be positive or
     * init throws.
     */
    static private final int DEFAULT_BUFFER_LENGTH = 128;

    private char[] _buffer;
    /**
     * Number of valid chars in _buffer from the last refill, or -1 after the wrapped reader
     * reported end of stream.
     */
    private int _count;
    /**
     * Index of the next unconsumed char in _buffer; _offset >= _count means a refill is due.
     */
    private int _offset;
    /**
     * read_line advances the char total; read advances only the byte total.
     */
    private long _countChars;
    private long _countBytes;
    private Reader _reader;


    public BufferedReader(Reader reader) {
        // Passes the wrapped reader to Reader as the lock object for its synchronized operations.
        super(reader);
        init(reader, DEFAULT_BUFFER_LENGTH);
    }

    public BufferedReader(Reader reader, int buffer_length) {
        super(reader);
        init(reader, buffer_length);
    }

    private void init(Reader reader, int buffer_length) {
        if (reader == null)
            throw new NullPointerException("reader must be not null");
        if (buffer_length <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");

        _reader = reader;
        _count = 0;
        _offset = 0;
        _buffer = new char[buffer_length];

        _countBytes = 0;
        _countChars = 0;
    }

    /**
     * Returns the next non-empty line without its terminator, or null at end of stream; '\n' and
     * '\r' each end a line and runs of them are skipped, so "a\r\n\nb" yields "a", then "b", then
     * null. A line spanning several buffers is collected piece by piece.
     */
    public String read_line() throws IOException {
        String ret = null;
        if (_count != -1) {
            StringBuilder sb = new StringBuilder();
            boolean read_line_buffer = true;

            while (true) {
                if (_offset >= _count)
                    read_buffer();

                // End of stream with nothing collected: the null that callers loop until.
                if ((_count == -1) && (sb.length() == 0))
                    return ret;

                // False only at end of stream with text already collected, which falls through to
                // return that unterminated last line.
                if ((_count != -1) || (sb.length() == 0)) {
                    int start = _offset;
                    // Skips line breaks before a line starts, not once its text is collected.
                    // They are still counted in the totals.
                    for (; sb.length() == 0 && _offset < _count; ++_offset) {
                        if (_buffer[_offset] != '\n' && _buffer[_offset] != '\r')
                            break;
                    }

                    // Counts the skipped breaks; the span is empty when sb already holds text.
                    store_calculate(_buffer, start, _offset - start);
                    start = _offset;

                    for (; _offset < _count; ++_offset) {
                        if (_buffer[_offset] == '\n' || _buffer[_offset] == '\r') {
                            store_string(sb, _buffer, start, _offset - start);
                            read_line_buffer = false;
                            break;
                        }
                    }

                    // No break in this buffer: keep the partial text and loop to refill.
                    if (read_line_buffer) {
                        store_string(sb, _buffer, start, _offset - start);
                    }

                    // Counts the line's own chars; the break that ended it stays at _offset and is
                    // counted when the next call skips it.
                    store_calculate(_buffer, start, _offset - start);

                    if (read_line_buffer)
                        continue;
                }

                ret = sb.toString();
                break;
            }
        }

        return ret;
    }

    public long get_total_readed_char() {
        return _countChars;
    }

    public long get_total_readed_byte() {
        return _countBytes;
    }

    @Override
    public void close() throws java.io.IOException {
        _reader.close();
    }

    private void store_string(StringBuilder sb, char[] buffer, int offset, int count) {
        if (sb != null && buffer != null) {
            sb.append(new String(buffer, offset, count));
        }
    }

    /**
     * Always refills from index 0; a -1 from the wrapped reader is stored in _count as the
     * end-of-stream state.
     */
    private int read_buffer() throws java.io.IOException {
        _offset = 0;
        _count = _reader.read(_buffer);
        return _count;
    }

    // Estimates the byte size: one byte for code points 0..255, two otherwise
    private int calculate_byte(char[] buf, int offset, int count) {
        int cnt = 0;
        for (int i = offset, sz = count + offset; i < sz; ++i) {
            int tmp = java.lang.Character.codePointAt(buf, i, java.lang.Math.min(i + 1, sz));
            ++cnt;
            if (tmp < 0 || tmp > 255) {
                ++cnt;
            }
        }
        return cnt;
    }

    private void store_calculate_byte(char[] buf, int offset, int count) {
        _countBytes += calculate_byte(buf, offset, count);

    }

    private void store_calculate(char[] buf, int offset, int count) {
        _countChars += count;
        store_calculate_byte(buf, offset, count);
    }

    /**
     * Serves buffered chars first, then refills at most once; e.g. with 10 chars left, a 128-char
     * refill and count 50, it copies 10 then 40, returns 50 and leaves _offset at 40.
     */
    @Override
    public int read(char[] buf, int offset, int count) throws java.io.IOException {
        int ret = -1;
        int result = 0;
        if (_count != -1) {
            if (_offset < _count) {
                result = Math.min(count, _count - _offset);
                java.lang.System.arraycopy(_buffer, _offset, buf, offset, result);
                _offset += result;
            }

            if (_offset >= _count) {
                if (read_buffer() != -1) {
                    int tmp = Math.min(Math.max(0, count - result), _count);
                    if (tmp != 0) {
                        java.lang.System.arraycopy(_buffer, _offset, buf, offset + result, tmp);
                        result += tmp;
                        _offset += tmp;
                    }
                }
            }

            // Byte total covers exactly the chars delivered into the caller's array.
            store_calculate_byte(buf, offset, result);

            // -1 only when nothing was copied and the stream has ended; a short final chunk is
            // returned as its count.
            ret = (result == 0 && _count == -1) ? -1 : result;
        }
        return ret;
    }
}
