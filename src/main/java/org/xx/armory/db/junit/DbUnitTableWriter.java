package org.xx.armory.db.junit;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.junit.impl.Column;
import org.xx.armory.db.junit.impl.Row;

/**
 * Writes rows in the flat XML form that {@link DbUnitTableReader} reads.
 */
public final class DbUnitTableWriter {

	private DbUnitTableWriter() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes the rows of a table: a root element, and for each row one element named after the table with an
	 * attribute for each column, empty for NULL. The stream is not closed.
	 *
	 * @param tableName Table name.
	 * @param columns Columns.
	 * @param rows Rows, each value in the order of the columns.
	 * @param stream The output.
	 *
	 * @throws XMLStreamException if the XML cannot be written.
	 */
	public static void write(final String tableName, final Column[] columns, final Row[] rows, final OutputStream stream)
			throws XMLStreamException {
		Validators.notBlank(tableName, "tableName");
		Validators.notNull(columns, "columns");
		Validators.notNull(rows, "rows");
		Validators.notNull(stream, "stream");
		// The encoding given here must match the one declared on the next line.
		final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("dataset");
		for (final Row row : rows) {
			writer.writeEmptyElement(tableName);
			for (int i = 0; i < columns.length; i++) {
				// A row shorter than columns throws ArrayIndexOutOfBoundsException, and values
				// past the last column are not written.
				final String value = row.get(i);
				// NULL and an empty string are both written as "", so they cannot be told apart
				// when read back.
				writer.writeAttribute(columns[i].getName(), value == null ? "" : value);
			}
		}
		writer.writeEndElement();
		writer.writeEndDocument();
		// XMLStreamWriter.close leaves the underlying output stream open.
		writer.close();
	}
}
