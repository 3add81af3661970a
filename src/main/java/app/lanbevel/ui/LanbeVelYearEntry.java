package app.lanbevel.ui;

import app.enums.LanbeVelType;

public final class LanbeVelYearEntry {
	public final int counterId;
	public final LanbeVelType type;
	public final Long startNumber; // nullable
	/**
	 * Same shape as LanbeVelYearRow; values are stored without checks.
	 */
	public LanbeVelYearEntry(int counterId, LanbeVelType type, Long startNumber) {
		this.counterId = counterId;
		this.type = type;
		this.startNumber = startNumber;
	}
}
