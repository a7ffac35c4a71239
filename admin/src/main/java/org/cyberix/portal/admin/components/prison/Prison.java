/*
 * Counts failed logins per username and per IP address and blocks a key once its count reaches a
 * configured limit. Keys being counted sit in the suspect cache, and blocked keys sit in the
 * prisoner cache. registerFailure feeds both keys through the same state machine. captchaNeeded
 * and loginAllowed only read the prisoner cache, so they change nothing. With maxAttempts 3, the
 * first failure creates a suspect with count 1 and the second raises it to 2, leaving "1 left".
 * The third reaches 3 and jails the key until now plus blockTime.
 */
package org.cyberix.portal.admin.components.prison;

import com.github.benmanes.caffeine.cache.Cache;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A prison implementation to detect bruteforce attacks and disable
 * login accordingly.
 */
@Component
public class Prison {
	private static final Logger logger = LogManager.getFormatterLogger(Prison.class);

	/**
	 * Formats the due instant for log messages in the server's default time zone.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

	private final Duration blockTime;
	private final int maxLoginRetries;
	private final int maxIpRetries;

	private final Cache<String, Suspect> prisonerCache;
	private final Cache<String, Suspect> suspectCache;

	public Prison(
		@Value("${login.blockTime}") final Duration blockTime,
		@Value("${login.maxAttemptsIP}") final int maxIpRetries,
		@Value("${login.maxAttemptsLogin}") final int maxLoginRetries,
		final CacheManager cacheManager) {
		this.blockTime = blockTime;
		this.maxIpRetries = maxIpRetries;
		this.maxLoginRetries = maxLoginRetries;
		this.prisonerCache = cacheManager.getCache("prisonerCache");
		this.suspectCache = cacheManager.getCache("suspectCache");
	}

	/**
	 * Removes the key from the suspect cache first, so that a key is held in only one of the two
	 * caches at a time.
	 */
	private void jail(final String key, final Suspect prisoner, final Sentence sentence) {
		prisoner.setSentence(sentence);
		suspectCache.invalidate(key);
		prisonerCache.put(key, prisoner);

		logger.warn("%s is in prison until %s", key, DATE_FORMATTER.format(sentence.getDue()));
	}

	/**
	 * Clears the key from both caches, so its next failure starts a new count at 1.
	 */
	public void free(final String key) {
		suspectCache.invalidate(key);
		prisonerCache.invalidate(key);

		logger.warn("%s released from prison", key);
	}

	public Suspect getPrisoner(final String key) {
		return prisonerCache.getIfPresent(key);
	}

	/**
	 * A failed attempt by a jailed key never adds to a count. Before the due time it pushes the
	 * due time to now plus blockTime. After the due time it only releases the key, and that
	 * failure starts no new suspect record.
	 */
	private void registerFailureForKey(final String key, final ViolationType violationType, final int maxAttempts) {
		final Suspect suspect = suspectCache.getIfPresent(key);
		final Suspect prisoner = prisonerCache.getIfPresent(key);
		final Instant now = Instant.now();
		final Instant nextDue = now.plus(blockTime);

		if (prisoner != null) {
			if (now.isAfter(prisoner.getSentence().getDue())) {
				free(key);
			} else {
				logger.warn("%s got themselves a new sentence and gonna be released after %s", key, DATE_FORMATTER.format(nextDue));

				prisoner.getSentence().setDue(nextDue);
			}
		} else if (suspect == null) {
			suspectCache.put(key, new Suspect(key, violationType));

			logger.debug("new suspect: %s", key);
		} else {
			logger.debug("returning suspect: %s", key);

			suspect.incrementViolations();
			// Uses >= so the key is jailed on the attempt that reaches the limit. A limit of 1
			// jails on the second failure, because creating the suspect records the first.
			if (suspect.getViolations() >= maxAttempts) {
				final Sentence sentence = new Sentence();
				sentence.setDue(nextDue);

				jail(key, suspect, sentence);
			} else {
				logger.debug("%s is now on probation and has %d violations left to be jailed", key, maxAttempts - suspect.getViolations());
			}
		}
	}

	public void registerFailure(final String ip, final String username) {
		// Both keys are updated on every failure, each against its own limit.
		registerFailureForKey(username, ViolationType.LOGIN, maxLoginRetries);
		registerFailureForKey(ip, ViolationType.IP, maxIpRetries);
	}

	public boolean captchaNeeded(final String username) {
		final Suspect prisoner = prisonerCache.getIfPresent(username);

		// Only a username jail counts here; an IP jail never asks for a captcha.
		if (prisoner != null && prisoner.getViolationType() == ViolationType.LOGIN) {
			final Instant due = prisoner.getSentence().getDue();

			return Instant.now().isBefore(due);
		}
		return false;
	}

	public boolean loginAllowed(final String ip) {
		final Suspect prisoner = prisonerCache.getIfPresent(ip);

		if (prisoner != null && prisoner.getViolationType() == ViolationType.IP) {
			final Instant due = prisoner.getSentence().getDue();

			// At the exact due instant isAfter is false, so login is still refused.
			return Instant.now().isAfter(due);
		}
		return true;
	}
}
