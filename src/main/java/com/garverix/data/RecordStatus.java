package com.garverix.data;

/**
 * Recording state of a track, stored in t_track_info.status as its code.
 */
public enum RecordStatus {
	/**
	 * The codes are stored in t_track_info and in parcels; renumbering one makes old rows read as
	 * another status.
	 */
	RECORDING(0), RECORD_PAUSE(1), RECORD_WAITRESUMING(2), RECORD_END(3);

	private final int code;

	RecordStatus(int code) {
		this.code = code;
	}

	final int getCode() {
		return code;
	}

	/** The status stored under code; an unknown code reads as RECORD_END. */
	static RecordStatus fromCode(int code) {
		for (RecordStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return RECORD_END;
	}
}
