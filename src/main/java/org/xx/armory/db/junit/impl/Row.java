package org.xx.armory.db.junit.impl;

import org.xx.armory.commons.Validators;

/**
 * A table row, its values held as strings.
 */
public final class Row {

	private final String[] values;

	/**
	 * Constructor.
	 *
	 * @param values Values, null for SQL NULL.
	 */
	public Row(final String[] values) {
		this.values = Validators.notNull(values, "values");
	}

	/**
	 * Get the number of values.
	 *
	 * @return Number of values.
	 */
	public int size() {
		return this.values.length;
	}

	/**
	 * Get a value.
	 *
	 * @param index Value index, started from 0.
	 *
	 * @return The value.
	 */
	public String get(final int index) {
		// An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
		return this.values[index];
	}
}
