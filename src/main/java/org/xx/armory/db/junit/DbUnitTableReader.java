package org.xx.armory.db.junit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xx.armory.commons.Validators;

/**
 * Reads a flat XML data set: each element below the root element is one row, its attributes the column names and
 * values, e.g. {@code <dataset><ACCOUNT ID="1" NAME="a"/></dataset>}.
 */
public final class DbUnitTableReader {

	private DbUnitTableReader() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the rows.
	 *
	 * @param stream The XML.
	 *
	 * @return The rows, each a map of column names to values in the order of the attributes.
	 *
	 * @throws XMLStreamException if the XML cannot be read.
	 */
	public static List<Map<String, String>> read(final InputStream stream) throws XMLStreamException {
		Validators.notNull(stream, "stream");
		final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(stream);
		try {
			final List<Map<String, String>> rows = new ArrayList<>();
			// Counts open elements: depth 1 is the root and depth 2 a row. Deeper elements are not
			// read, but they are still counted so their end tags keep the count balanced.
			int depth = 0;
			while (reader.hasNext()) {
				final int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					// Only direct children of the root become rows. The element name itself is not
					// kept.
					if (depth == 2) {
						// LinkedHashMap keeps the attributes in document order.
						final Map<String, String> row = new LinkedHashMap<>();
						for (int i = 0; i < reader.getAttributeCount(); i++) {
							row.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
						}
						rows.add(row);
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					depth--;
				}
			}
			return rows;
		} finally {
			// Closing the reader leaves the underlying stream open; the caller still owns it.
			reader.close();
		}
	}
}
