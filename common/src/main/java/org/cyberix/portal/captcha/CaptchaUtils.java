package org.cyberix.portal.captcha;

import com.github.cage.Cage;
import com.github.cage.image.Painter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Instant;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.core.property.modules.ConfigProperties;

/**
 * Генератор картинок с капчей
 */
public final class CaptchaUtils {

    /**
     * Session attribute holding the expected captcha text.
     */
    public static final String CAPTCHA_KEY = "captcha.key";

    /**
     * Session attribute holding the Instant after which the captcha expires, not the issue time.
     */
    public static final String CAPTCHA_DATE = "captcha.date";

    public static final String CAPTCHA_EXPIRED = "captcha.expired";

    public static final String CAPTCHA_INVALID = "captcha.invalid";

    public static final String NO_CAPTCHA_IN_REQUEST = "no.captcha.in.request";

    public static final String CAPTCHA_ALREADY_CHECK = "CYBERIX_CAPTCHA_ALREADY_CHECK";

    public static final int DEFAULT_CONSTRUCTOR_CAPTCHA_LENGTH = 6;

    /**
     * Количество секунд, в течение которых активна капча
     */
    private static final int CAPTCHA_VALIDITY_SECONDS = 90;

    /**
     * Задаем параметры генератора капчи
     */
    private static final CaptchaGenerator CAPTCHA_GENERATOR = new CaptchaGenerator(
            ConfigProperties.CAPTCHA_LENGTH.getDefaultValue()
    );

    /**
     * Отрисовщик капчи с изображением 300x105
     */
    private static final Cage CAPTCHA_PRODUCER = new Cage(
            new Painter(
                    300, 105, null, null, null, null
            ), null, null, null, 0f, null, null
    );

    /**
     * Добавляем картинку с капчей в ответ
     * @param captchaLength - длина капчи
     * @throws IOException - ошибка записи в ответ
     */
    public static void setCaptcha(final HttpSession session,
                                  final HttpServletResponse response,
                                  final int captchaLength) throws IOException {

        // The image and the session attributes are set before the body is written. A new image
        // overwrites the previous text and deadline, so only the latest captcha validates.
        final String captchaText = CAPTCHA_GENERATOR.next(captchaLength);
        final BufferedImage bufferedImage = CAPTCHA_PRODUCER.drawImage(captchaText);

        session.setAttribute(CAPTCHA_KEY, captchaText);
        // The captcha stays valid for 90 seconds from generation.
        final Instant captchaValidTo = Instant.now().plusSeconds(CAPTCHA_VALIDITY_SECONDS);
        session.setAttribute(CAPTCHA_DATE, captchaValidTo);

        // no-store keeps browsers from showing a stale image whose text no longer matches the
        // session.
        response.setHeader("Cache-Control", "no-store");
        response.setContentType("image/jpeg");

        ImageIO.write(bufferedImage, CAPTCHA_PRODUCER.getFormat(), response.getOutputStream());
    }

    /**
     * Проверка валидности введенной капчи
     * @param session - сессия пользователя
     * @param captchaData - текст введенной каптчи
     * @return - ключ сообщения, однозначно
     * идентифицирующий ошибку, либо null, если все хорошо
     */
    public static String validate(final HttpSession session, final String captchaData) {
        // Null and blank input both report a missing captcha. Without a captcha in the session,
        // equalsIgnoreCase(null) is false and the result is CAPTCHA_INVALID.
        if (captchaData == null) {
            return NO_CAPTCHA_IN_REQUEST;
        }
        final String sessionCaptchaKey = (String) session.getAttribute(CAPTCHA_KEY);
        final Instant captchaValidTo = (Instant) session.getAttribute(CAPTCHA_DATE);
        final String trimmed = captchaData.trim();
        if (trimmed.isEmpty()) {
            return NO_CAPTCHA_IN_REQUEST;
        } else if (trimmed.equalsIgnoreCase(sessionCaptchaKey)) {
            // code valid
            if (Instant.now().isAfter(captchaValidTo)) {
                // On expiry the text and deadline stay in the session, so resubmitting the same
                // text keeps returning CAPTCHA_EXPIRED until a new image is requested.
                return CAPTCHA_EXPIRED;
            }
            // Success consumes the captcha so the same text cannot pass twice, marks the session
            // as checked and clears the error counter.
            session.removeAttribute(CAPTCHA_KEY);
            session.removeAttribute(CAPTCHA_DATE);
            session.setAttribute(CaptchaUtils.CAPTCHA_ALREADY_CHECK, true);
            resetErrors(session);
            return null;
        }

        return CAPTCHA_INVALID;
    }

    /**
     * Увеличение счетчика ошибок
     * @param session сессия пользователя
     */
    public static void incrementErrors(final HttpSession session) {
        // A missing counter counts as 0, so the first failure stores 1.
        Integer errors = (Integer) session.getAttribute(CyberixPortalCommonsConstants.ERRORS_COUNT);
        if (errors == null) {
            errors = 0;
        }
        errors = errors + 1;
        session.setAttribute(CyberixPortalCommonsConstants.ERRORS_COUNT, errors);
    }

    /**
     * Обнуление счетчика ошибок
     * после успешного ввода капчи
     * @param session объект сессии пользователя
     */
    public static void resetErrors(final HttpSession session) {
        session.removeAttribute(CyberixPortalCommonsConstants.ERRORS_COUNT);
    }

    /**
     * Проверка необходимости отображения капчи
     * @param session - сессия пользователя
     * @return {@code true} если необходимо отображать капчу,
     * {@code false} еcли нет
     */
    public static boolean isCaptchaNeeded(final HttpSession session) {
        // Until one captcha has passed in this session, it is always required. After that it
        // returns only once 3 or more errors have been counted.
        if (session.getAttribute(CAPTCHA_ALREADY_CHECK) != null) {
            final Integer errors = (Integer) session.getAttribute(CyberixPortalCommonsConstants.ERRORS_COUNT);
            return errors != null && errors >= 3;
        }
        return true;
    }

    private CaptchaUtils() {
        throw new UnsupportedOperationException();
    }
}
