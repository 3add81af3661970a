package app.lanbevel.ui;

import app.enums.LanbeVelType;

/**
 * Immutable data holder for a per-year fiscal counter row.
 */
public final class LanbeVelYearRow {

	public final int counterId;
	public final LanbeVelType type;

	// Nullable: only meaningful for START_NUMBER type
	public final Long startNumber;

	/**
	 * Stores values as given, with no check that startNumber is null for types other than
	 * START_NUMBER.
	 */
	public LanbeVelYearRow(int counterId, LanbeVelType type, Long startNumber) {
		this.counterId = counterId;
		this.type = type;
		this.startNumber = startNumber;
	}
}
