package com.oracle.glcm.patch.auto.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream which logs data written to it line by line as it's written.
 */
public class LoggedOutputStream extends OutputStream {
    private static final Logger _logger = Logger.getLogger(LoggedOutputStream.class.getName());
    private static final char LINE_SEPARATOR_END = '\n';
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private StringBuffer _buffer;
    private Level _level;

    public LoggedOutputStream() {
        _buffer = new StringBuffer();
        _level = Level.INFO;
    }

    @Override
    public void write(int b) throws IOException {
        // Each byte is cast to a char by itself, so multi-byte encodings are not decoded and
        // non-ASCII output appears garbled in the log.
        char ch = (char) b;
        _buffer.append(ch);
        // Dump to log whenever we encounter a line separator
        if (ch == LINE_SEPARATOR_END) {
            String line = _buffer.toString();
            // On platforms whose separator is two chars, such as CR LF, the line is logged only
            // when the whole separator has been buffered. A lone LF then stays in the buffer.
            if (line.contains(LINE_SEPARATOR)) {
                // The trailing separator is stripped before logging. Text left without a final
                // newline is never logged, because there is no flush or close override.
                _logger.log(_level, line.substring(0, line.length() - LINE_SEPARATOR.length()));
                _buffer.setLength(0);
            }
        }
    }
}
