/*
 * Holds the instant at which a jailed key may be released, and reports the seconds remaining.
 */
package org.cyberix.portal.admin.components.prison;

import java.time.Instant;

public class Sentence {
	private Instant due;

	Instant getDue() {
		return due;
	}

	void setDue(final Instant due) {
		this.due = due;
	}

	/**
	 * Whole seconds until due, floored at zero: 30 seconds ahead gives 30, and a due time already
	 * passed gives 0.
	 */
	public long getTimeLeft() {
		final long now = Instant.now().getEpochSecond();
		final long left = due.getEpochSecond() - now;
		if (left > 0) {
			return left;
		} else {
			return 0;
		}
	}
}
