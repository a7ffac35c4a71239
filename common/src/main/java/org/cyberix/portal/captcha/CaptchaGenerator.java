package org.cyberix.portal.captcha;

import com.github.cage.IGenerator;
import com.github.cage.IGeneratorFactory;
import com.github.cage.token.RandomCharacterGeneratorFactory;

import java.security.SecureRandom;

/**
 * Генератор текста капчи: random Latin letters from the cage library's default character set.
 */
public class CaptchaGenerator {

    private final IGeneratorFactory<Character> characters =
            new RandomCharacterGeneratorFactory(new SecureRandom());

    private final int defaultLength;

    /**
     * @param defaultLength длина капчи, если запрошенная длина не больше нуля
     */
    public CaptchaGenerator(int defaultLength) {
        this.defaultLength = defaultLength;
    }

    public String next(int length) {
        int size = length > 0 ? length : defaultLength;
        IGenerator<Character> generator = characters.next();
        StringBuilder text = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            text.append(generator.next());
        }
        return text.toString();
    }
}
