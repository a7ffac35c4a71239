package org.cyberix.portal.commons.converter;

import org.springframework.core.convert.converter.Converter;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lets a handler take an uploaded file part as a String: the file's original name.
 */
public class MultipartStringConverter implements Converter<MultipartFile, String> {

    @Override
    public String convert(MultipartFile source) {
        return source.getOriginalFilename();
    }
}
