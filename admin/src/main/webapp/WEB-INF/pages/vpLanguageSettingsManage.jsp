<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Languages and texts of the portal in one language (action change_message_settings); with templated
     SMS the text is a template of the notification gateway (action get_sms_template). --%>
<c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
<p><spring:message code="vplanguagesettingsmanage.language"/>:
    <c:forEach items="${enabledLang}" var="entry">
        <c:if test="${entry.value}">
            <c:url var="langUrl" value="main.htm"><c:param name="vp" value="${portal.name}"/><c:param name="menu" value="languageSettings"/><c:param name="lang" value="${entry.key}"/></c:url>
            <a href="${langUrl}"><c:out value="${entry.key}"/></a>
        </c:if>
    </c:forEach>
    <b><c:out value="${lang}"/></b></p>
<form id="vpLanguage">
    <input type="hidden" name="language" value="<c:out value="${lang}"/>">
    <fieldset>
        <legend><spring:message code="vplanguagesettingsmanage.enabled"/></legend>
        <c:forEach items="${enabledLang}" var="entry">
            <label><input type="checkbox" name="${entry.key}" ${entry.value ? 'checked' : ''}> <c:out value="${entry.key}"/></label>
        </c:forEach>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vplanguagesettingsmanage.texts"/></legend>
        <label>site.title <input name="title" value="<c:out value="${messages['site.title']}"/>"></label><br>
        <label>site.descr <textarea name="descr"><c:out value="${messages['site.descr']}"/></textarea></label><br>
        <label>email.theme.template <input name="theme" maxlength="${emailThemeLength}" value="<c:out value="${messages['email.theme.template']}"/>"></label><br>
        <label>email.msg.template <textarea name="email" maxlength="${emailLength}"><c:out value="${messages['email.msg.template']}"/></textarea></label><br>
        <c:choose>
            <c:when test="${useTemplatedSms}">
                <label><spring:message code="vplanguagesettingsmanage.template"/> <select name="templateId" id="vpLanguageTemplate">
                    <c:forEach items="${templates}" var="template">
                        <option value="${template.templateId}" ${template.templateId == portalTemplateId ? 'selected' : ''}><c:out value="${template.text}"/></option>
                    </c:forEach>
                </select></label>
                <div id="vpLanguageVariables"></div>
            </c:when>
            <c:otherwise>
                <label>sms.msg.template <textarea name="sms" maxlength="${smsLength}"><c:out value="${messages['sms.msg.template']}"/></textarea></label>
            </c:otherwise>
        </c:choose>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vplanguagesettingsmanage.redirect"/></legend>
        <label>redirect-url-main <input id="vpLanguageRedirect" value="<c:out value="${redirectUrl.optString('default')}"/>"></label><br>
        <c:forEach items="${redirectUrl.getJSONArray('by-schedule').toList()}" var="item">
            <label><c:out value="${item.name}"/> <input class="by-schedule" data-id="${item.id}" value="<c:out value="${item.url}"/>"></label><br>
        </c:forEach>
        <label>redirect-url-banner-bottom <input name="redirect-url-banner-bottom" value="<c:out value="${redirectBottomBanner}"/>"></label><br>
        <label>redirect-url-banner-promo <input name="redirect-url-banner-promo" value="<c:out value="${redirectPromoBanner}"/>"></label><br>
        <label>redirect-url-internal <input name="redirect-url-internal" value="<c:out value="${redirectInternalUrl}"/>"></label>
    </fieldset>
    <button type="submit"><spring:message code="common.save"/></button>
    <pre id="vpLanguageAnswer"></pre>
</form>
<script>
    (function () {
        var form = document.getElementById('vpLanguage');
        form.onsubmit = function (event) {
            event.preventDefault();
            var params = epcForm(form, 'change_message_settings');
            var bySchedule = [];
            form.querySelectorAll('input.by-schedule').forEach(function (input) {
                bySchedule.push({id: Number(input.dataset.id), url: input.value});
            });
            params.append('redirect-url-data', JSON.stringify({
                'default': document.getElementById('vpLanguageRedirect').value, 'by-schedule': bySchedule}));
            epcPost(params, epcShow('vpLanguageAnswer'));
        };
        // The variables of the chosen template, with the values stored for this portal.
        var select = document.getElementById('vpLanguageTemplate');
        function variables() {
            var params = new URLSearchParams();
            params.append('action', 'get_sms_template');
            params.append('lang', form.elements['language'].value);
            params.append('templateId', select.value);
            epcPost(params, function (json) {
                var list = document.getElementById('vpLanguageVariables');
                list.innerHTML = '';
                (json.variables || []).forEach(function (variable) {
                    var name = Object.keys(variable)[0], label = document.createElement('label'),
                        input = document.createElement('input');
                    input.name = 'variable-' + name;
                    input.value = variable[name];
                    label.append(name + ' ', input);
                    list.appendChild(label);
                });
            });
        }
        if (select) {
            select.onchange = variables;
            variables();
        }
    })();
</script>
