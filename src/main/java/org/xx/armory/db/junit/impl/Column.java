package org.xx.armory.db.junit.impl;

import org.xx.armory.commons.Immutable;
import org.xx.armory.commons.Validators;

/**
 * A table column: its name and its {@link java.sql.Types} type.
 */
@Immutable
public final class Column {

	private final String name;

	private final int type;

	/**
	 * Constructor.
	 *
	 * @param name Column name.
	 * @param type Column type, from {@link java.sql.Types}.
	 */
	public Column(final String name, final int type) {
		// Blank names are rejected, since the name is written as an XML attribute name.
		this.name = Validators.notBlank(name, "name");
		// Not checked against java.sql.Types; any int is kept.
		this.type = type;
	}

	/**
	 * Get the column name.
	 *
	 * @return Column name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get the column type.
	 *
	 * @return Column type, from {@link java.sql.Types}.
	 */
	public int getType() {
		return this.type;
	}
}
