package org.xx.armory.commons;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * System utilities.
 */
public final class SysUtils {
    private SysUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads all characters from a reader. The reader is not closed.
     *
     * @param reader
     *     the reader.
     *
     * @return the characters read.
     *
     * @throws IOException
     *     the reader cannot be read.
     */
    public static String readString(final Reader reader) throws IOException {
        Validators.notNull(reader, "reader");

        final StringBuilder result = new StringBuilder();
        // The buffer size affects only how many reads are made, not the result.
        final char[] buf = new char[4096];
        int readLength = reader.read(buf);
        // read returns -1 only at the end of input.
        while (readLength != -1) {
            result.append(buf, 0, readLength);
            readLength = reader.read(buf);
        }
        return result.toString();
    }

    /**
     * Dumps the stack trace of an exception as text.
     *
     * @param throwable
     *     the exception.
     *
     * @return the stack trace.
     */
    public static String dumpException(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        // A null throwable throws NullPointerException here, not IllegalArgumentException.
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * Gets the URL of a location that is a URL or a file path.
     *
     * @param location
     *     a URL, or a file path.
     *
     * @return the URL.
     *
     * @throws MalformedURLException
     *     the file path cannot be turned into a URL.
     */
    public static URL getFileURL(final String location) throws MalformedURLException {
        // Trimmed after the blank check, so surrounding spaces never reach the URL or the file
        // path.
        final String l = Validators.notBlank(location, "location").trim();
        try {
            // Text with a known protocol, such as http or file, is used as a URL as it is.
            // Anything else, such as "conf/app.xml", falls through to a file path.
            return new URL(l);
        } catch (MalformedURLException ex) {
            // toURI makes the path absolute against the working directory.
            return new File(l).toURI().toURL();
        }
    }
}
