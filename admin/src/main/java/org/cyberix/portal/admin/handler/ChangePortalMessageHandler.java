/*
 * Saves a portal's client-interface texts for one language from an admin form and answers with a
 * JSON success flag plus per-field errors. handle reads the language and validates and stores the
 * title, footer and email templates. It then stores either a plain SMS text or a templated-SMS
 * selection with variables, rewrites the redirect-URL links and the three banner/internal links,
 * and replaces the set of enabled languages. Validation failures are collected in one errorFields
 * object instead of stopping the request, so valid fields are still written. Old values are read
 * before each write so the action log can record the change, and the portal cache is invalidated
 * only after every write.
 */
package org.cyberix.portal.admin.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.portal.tools.UrlUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик на сохранение настроек сообщений клиентского интерфейса.
 */
@AsyncHandler(action = "change_message_settings")
public class ChangePortalMessageHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangePortalMessageHandler.class);

    private final MessagesDao messagesDao;
    private final PropertiesDao propertiesDao;
    private final SmsTemplatesDao templatesDao;
    private final PortalResourcesDao portalResourcesDao;
    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    /**
     * Form fields whose names start with this prefix carry template variables, and the rest of the
     * name is the variable key.
     */
    private static final String VARIABLE_PREFIX = "variable-";

    /**
     * Контструктор.
     *
     * @param database        {@link PortalDatabase}
     * @param portalService   {@link PortalService}
     * @param userActionsLogger    {@link UserActionsLogger}
     */
    public ChangePortalMessageHandler(final PortalDatabase database,
                                      final PortalService portalService,
                                      final UserActionsLogger userActionsLogger) {
        super(database);
        this.messagesDao = database.getMessages();
        this.propertiesDao = database.getProperties();
        this.templatesDao = database.getSmsTemplate();
        this.portalResourcesDao = database.getPortalResources();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }


    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        HttpServletRequest request = data.getRequest();
        Portal portal = getPortal(request);
        // This check runs before any read or write, so a user without write rights on this
        // portal's language settings changes nothing.
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_LANG, portal);

        // This flag picks which SMS branch runs below, and it is read from the NGW module without
        // a portal id, unlike the language properties read later.
        boolean useTemplatedSms = propertiesDao.getProperties(Module.NGW)
                .getOrDefault(NgwProperties.TEMPLATED_SMS_SENDING);

        // The tag from the "language" parameter keys every message, SMS template and link that
        // this request writes.
        final PortalLanguage language = PortalLanguage.byTag(request.getParameter("language"));

        JSONObject errorFields = new JSONObject();
        final Map<MessageName, String> messageNameMap = new HashMap<>();

        final String defaultParamValue = "";
        // A blank or missing parameter becomes an empty string, so these map entries are never
        // null.
        final String paramTitle = StringUtils.defaultIfBlank(request.getParameter("title"), defaultParamValue);
        final String paramDescr = StringUtils.defaultIfBlank(request.getParameter("descr"), defaultParamValue);

        final String paramEmailBody = StringUtils.defaultIfBlank(request.getParameter("email"), defaultParamValue);
        // The email body must pass MessageTemplate.containsPassword; if it does not, an error is
        // recorded and EMAIL_TEMPLATE is left out of messageNameMap.
        if (paramEmailBody != null && !MessageTemplate.containsPassword(paramEmailBody)) {
            errorFields.put("email", MessageService.getMessage("portal.config.email_template.field_missing"));
        } else {
            messageNameMap.put(MessageName.EMAIL_TEMPLATE, paramEmailBody);
        }

        final String paramEmailTheme = StringUtils.defaultIfBlank(request.getParameter("theme"), defaultParamValue);

        messageNameMap.put(MessageName.TITLE, paramTitle);
        messageNameMap.put(MessageName.FOOTER, paramDescr);
        messageNameMap.put(MessageName.EMAIL_THEME_TEMPLATE, paramEmailTheme);

        if (!useTemplatedSms) {
            final String paramSms = StringUtils.defaultIfBlank(request.getParameter("sms"), defaultParamValue);

            // The plain SMS text follows the same rule as the email body: it is rejected and left
            // out of the map unless MessageTemplate.containsPassword accepts it.
            if (paramSms != null && !MessageTemplate.containsPassword(paramSms)) {
                errorFields.put("sms", MessageService.getMessage("portal.config.sms_template.field_missing"));
            } else {
                messageNameMap.put(MessageName.SMS_TEMPLATE, paramSms);
            }
        }
        else {
            // Templated mode needs a numeric templateId parameter, and a missing or non-numeric
            // value makes Integer.parseInt throw before anything in this request is written.
            int templateId = Integer.parseInt(request.getParameter("templateId"));

            Map<String, String[]> parameterMap = request.getParameterMap();
            Map<String, String> variables = new HashMap<>();
            for (String paramName : parameterMap.keySet()) {
                if (paramName.startsWith(VARIABLE_PREFIX)) {
                    // startsWith already holds, so indexOf returns 0, and "variable-name" is
                    // stored under the key "name"; only the first value of a repeated parameter is
                    // kept.
                    variables.put(
                            paramName.substring(
                                    paramName.indexOf(VARIABLE_PREFIX)
                                            + VARIABLE_PREFIX.length()
                            ),
                            parameterMap.get(paramName)[0]
                    );
                }
            }

            // The portal's current template for this language is deleted before the new one is
            // created, so one template record is kept per portal and language.
            int oldTemplateId = templatesDao.getTemplateIdByPortalIdAndLanguage(portal.getId(), language);
            templatesDao.delete(portal.getId(), language, oldTemplateId);
            templatesDao.create(portal.getId(), language, templateId, variables);
        }

        // These texts are read before setMessages so the log entry can compare the old texts with
        // the new ones.
        final Map<?, ?> oldMessages = messagesDao.getAllMessages(portal.getId(), language);
        messagesDao.setMessages(portal.getId(), language, messageNameMap);
        userActionsLogger.logWithChangedValues(PortalAction.LANG_SETTINGS_EDIT, portal, oldMessages, messageNameMap);

        LinkKey linkKey = new LinkKey(portal.getId(), LinkName.REDIRECT_URL, language);
        List<Pair<@Nullable Integer, TextContent>> contentBySchedule = new ArrayList<>();
        final String paramRedirect = request.getParameter("redirect-url-data");
        // The parameter is expected to be a JSON object with a "default" URL string and a
        // "by-schedule" array of {id, url} items, and the scheduled URLs are added without URL
        // validation.
        JSONObject paramRedirectJson = new JSONObject(paramRedirect);

        final String defaultRedirectUrl = paramRedirectJson.getString("default");

        JSONArray redirectBySchedule = paramRedirectJson.getJSONArray("by-schedule");
        for (Object object : redirectBySchedule) {
            JSONObject item = (JSONObject) object;
            int id = item.getInt("id");
            String url = item.getString("url");
            contentBySchedule.add(new ImmutablePair<>(id, new TextContent(MimeTypes.PLAINTEXT, url)));
        }

        if (StringUtils.isEmpty(defaultRedirectUrl) || !UrlUtils.isValidUrlFormat(defaultRedirectUrl)) {
            List<PortalResource> redirectUrlList = portalResourcesDao.get(linkKey);
            for (PortalResource portalResource : redirectUrlList) {
                @Nullable Integer id = portalResource.getScheduleId();
                TextContent redirectUrl = portalResource.getContent();
                if (id == null) {
                    contentBySchedule.add(new ImmutablePair<>(null, redirectUrl));
                    break;
                }
            }

            errorFields.put("redirect", MessageService.getMessage("portal.config.redirection_url.invalid"));
        } else {
            contentBySchedule.add(new ImmutablePair<>(null, new TextContent(MimeTypes.PLAINTEXT, defaultRedirectUrl)));
        }

        // The whole schedule list for this link key is replaced with contentBySchedule.
        portalResourcesDao.set(linkKey, contentBySchedule);

        // Each link reads its form field named by linkName.value(); handleUrlField decides between
        // removing, storing or rejecting it.
        Stream.of(
                LinkName.REDIRECT_URL_BANNER_BOTTOM,
                LinkName.REDIRECT_URL_BANNER_PROMO,
                LinkName.REDIRECT_URL_INTERNAL
        ).forEach(linkName -> {
            LinkKey key = new LinkKey(portal.getId(), linkName, language);
            handleUrlField(request, key, errorFields, linkName.value());
        });

        List<PortalLanguage> enabledLanguages = new ArrayList<>();
        // A language counts as enabled when a request parameter named by its tag is present,
        // whatever its value, even an empty one.
        for (PortalLanguage lang : PortalLanguage.ALL_BY_TAG.values()) {
            String enabledLang = request.getParameter(lang.getTag());
            if (enabledLang != null) {
                enabledLanguages.add(lang);
            }
        }
        Values.Mutable languageValues = propertiesDao.getProperties(Module.LANGUAGES, portal.getId()).toMutable();
        Values oldLangValues = languageValues.copy();
        // The new set replaces the stored one, and the copy taken just before keeps the old values
        // for the log.
        languageValues.set(LangProperties.ENABLED_SET, LanguageSet.of(enabledLanguages));
        propertiesDao.setProperties(languageValues, portal.getId());
        userActionsLogger.logWithChangedValues(
                PortalAction.LANG_SETTINGS_EDIT,
                portal,
                oldLangValues.getValues(),
                languageValues.getValues()
        );

        // The cache is invalidated after all writes, even when errorFields is non-empty, because
        // the valid fields were already saved.
        portalService.invalidateCache();
        // Success means there were no field errors; for example, one invalid banner URL gives
        // success false with an errorFields entry under that field, while the other settings stay
        // saved.
        boolean success = errorFields.length() == 0;
        JSONObject result = new JSONObject().put("success", success);
        if (!success) {
            result.put("errorFields", errorFields);
        }

        // Any failure while writing the JSON body is logged and rethrown as SystemErrorException
        // with the generic system error message.
        try {
            result.write(data.getResponse().getWriter());
        } catch (Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(t, MessageService.getMessage("error.system"));
        }
        return null;
    }

    /**
     * An empty value deletes the link and a valid URL replaces it. An invalid value leaves the
     * stored link untouched and adds an error under the field name.
     */
    private void handleUrlField(@NotNull HttpServletRequest request,
                                @NotNull LinkKey linkKey,
                                @NotNull JSONObject errorFields,
                                @NotNull String fieldName) {
        String value = request.getParameter(fieldName);
        if (StringUtils.isEmpty(value)) {
            portalResourcesDao.remove(linkKey);
        } else if (UrlUtils.isValidUrlFormat(value)) {
            portalResourcesDao.set(linkKey, new TextContent(MimeTypes.PLAINTEXT, value));
        } else {
            errorFields.put(fieldName, MessageService.getMessage("portal.config.redirection_url.invalid"));
        }
    }
}
