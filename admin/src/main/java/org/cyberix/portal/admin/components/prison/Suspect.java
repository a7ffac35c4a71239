/*
 * One tracked key with its failure count, its kind, and its jail sentence, which is null until the
 * key is jailed.
 */
package org.cyberix.portal.admin.components.prison;

public class Suspect {
	private int violations;
	private Sentence sentence;
	private final ViolationType violationType;
	private final String key;

	Suspect(final String key, final ViolationType violationType) {
		this.key = key;
		this.violationType = violationType;
		// Starts at 1 because a suspect is only created on its first failure.
		this.violations = 1;
	}

	int getViolations() {
		return violations;
	}

	void incrementViolations() {
		violations++;
	}

	public Sentence getSentence() {
		return sentence;
	}

	void setSentence(final Sentence sentence) {
		this.sentence = sentence;
	}

	String getKey() {
		return key;
	}

	ViolationType getViolationType() {
		return violationType;
	}
}
