package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.tools.LocaleUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Установка текущего используемого языка.
 * <ul>
 * <li> Если текущий язык допустим (то есть его можно использовать для этого портала) и задан явно,
 * то он остаётся без изменений
 * <li> Если текущий язык допустим, но не задан явно, то он устанавливается как текущий
 * </ul>
 * Если же текущий язык не является допустимым, то в качестве текущего языка используется:
 * <ul>
 * <li> Язык по умолчанию, если он является допустимым или список допустимых языков пуст
 * <li> Иначе первый допустимый язык
 * </ul>
 */
@Component
public class LanguageSelection implements PreHandleStage {

    private final PropertiesDao propertiesDao;

    public LanguageSelection(final PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }

    @Override
    public void preprocess(final HttpServletRequest request, final WrapRequest annotation) {
        final Portal portal = PortalLoad.getPortal(request);
        final Values properties = propertiesDao.getProperties(Module.LANGUAGES, portal.getId());

        final LanguageSet available = properties.getOrDefault(LangProperties.ENABLED_SET);
        final Pair<PortalLanguage, Boolean> currentTuple = LocaleUtils.getCurrentIfSet();
        PortalLanguage currentLang = currentTuple.getLeft();
        final boolean currExplicitlySet = currentTuple.getRight();

        // An invalid current language is dropped. A valid, explicitly set one is kept as is, and
        // the locale is not touched.
        if (!available.contains(currentLang)) {
            currentLang = null;
        } else if (currExplicitlySet) {
            return;
        }

        // This is reached with a valid but implicit language too; that language is then kept and
        // set explicitly below.
        if (currentLang == null) {
            final PropertyGroup config = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
            final PortalLanguage defaultLang = propertiesDao
                    .getSingleValue(config, ConfigProperties.DEFAULT_LANGUAGE);

            // The default wins when it is enabled or the enabled set is empty. Otherwise the first
            // enabled language is used. Example: if the default is not enabled and the set is
            // non-empty, the first element is chosen.
            if (!available.contains(defaultLang) && available.size() != 0) {
                currentLang = available.stream()
                        .findFirst()
                        .orElse(defaultLang);
            } else {
                currentLang = defaultLang;
            }
        }

        // currentLang is null here only when the default language is null. In that case the locale
        // is left unchanged.
        if (currentLang != null) {
            final LocaleResolver localeResolver = RequestContextUtils.getLocaleResolver(request);
            // No response is passed, so the resolver has no response to write to.
            localeResolver.setLocale(request, null, currentLang.toLocale());
        }
    }

}
