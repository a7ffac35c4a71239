<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The portal's settings (action change_config_settings); each section is saved only with its write right. --%>
<form id="vpSettings" class="vp-settings">
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.main"/></legend>
        <label>locale.default <select name="locale.default">
            <c:forEach items="${portalLocales}" var="language">
                <option ${prop['locale.default'].tag == language.tag ? 'selected' : ''}><c:out value="${language.tag}"/></option>
            </c:forEach>
        </select></label><br>
        <label>wifi.password.length <input name="wifi.password.length" value="<c:out value="${prop['wifi.password.length']}"/>"></label><br>
        <label>passwordType <select name="passwordType">
            <c:forEach items="${passwordTypes}" var="type">
                <option ${type == passwordType ? 'selected' : ''}><c:out value="${type}"/></option>
            </c:forEach>
        </select></label>
        <label><input type="checkbox" name="password.letters.enabled" ${passwordLettersEnabled ? 'checked' : ''}> password.letters.enabled</label>
        <label><input type="checkbox" name="password.numbers.enabled" ${passwordNumbersEnabled ? 'checked' : ''}> password.numbers.enabled</label>
        <label><input type="checkbox" name="password.special.characters.enabled" ${passwordSpecialCharactersEnabled ? 'checked' : ''}> password.special.characters.enabled</label><br>
        <label>open.timeout <input name="openTimeoutDays" value="${openTimeoutDays}" size="3"> d
            <input name="openTimeoutHours" value="${openTimeoutHours}" size="2"> h
            <input name="openTimeoutMinutes" value="${openTimeoutMinutes}" size="2"> min</label><br>
        <label>mac.store.period <input name="macStoreDays" value="${macStoreDays}" size="3"> d
            <input name="macStoreHours" value="${macStoreHours}" size="2"> h
            <input name="macStoreMinutes" value="${macStoreMinutes}" size="2"> min</label><br>
        <label><input type="checkbox" name="redirectSessionId" ${redirectSessionId ? 'checked' : ''}> redirect.param.session.id</label>
        <label><input type="checkbox" name="rewriteTariffAllowed" ${rewriteTariffAllowed ? 'checked' : ''}> tariff.rewrite.allowed</label><br>
        <label><input type="checkbox" name="ageConfirmEnabled" ${prop['age.confirm.enabled'] ? 'checked' : ''}> age.confirm.enabled</label>
        <label><input type="checkbox" name="ageConfirmRequired" ${prop['age.confirm.required'] ? 'checked' : ''}> age.confirm.required</label>
        <label>age.confirm.value <input name="ageConfirmValue" value="<c:out value="${prop['age.confirm.value']}"/>" size="3"></label><br>
        <label><input type="checkbox" name="auth.method.sats" ${prop['auth.method.sats'] ? 'checked' : ''} ${satsEnabled ? '' : 'disabled'}> auth.method.sats</label><br>
        <label>userAgreementPosition <select name="userAgreementPosition">
            <c:forEach items="${userAgreementPositions}" var="position">
                <option ${prop['user.agreement.position'].name == position ? 'selected' : ''}><c:out value="${position}"/></option>
            </c:forEach>
        </select></label><br>
        <label><input type="checkbox" name="success.autoclick.enabled" ${autoClickSuccessEnabled ? 'checked' : ''}> success.autoclick.enabled</label>
        <label>success.autoclick.timeout <input name="success.autoclick.timeout" value="${autoClickSuccessTimeout}" size="3"></label>
        <label><input type="checkbox" name="autoclick.after.promo.close.enabled" ${autoClickAfterPromoCloseEnabled ? 'checked' : ''}> autoclick.after.promo.close.enabled</label><br>
        <label>email.security.domains <input name="email.security.domains" value="<c:out value="${emailSecurityDomains}"/>"></label>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.auth_modes"/></legend>
        <label><input type="checkbox" name="registration.enabled" ${regEnabled ? 'checked' : ''}> registration.enabled</label>
        <label><input type="checkbox" name="login.enabled" ${loginEnabled ? 'checked' : ''}> login.enabled</label>
        <label><input type="checkbox" name="pms.login.enabled" ${pmsLoginEnabled ? 'checked' : ''}> pms.login.enabled</label>
        <label><input type="checkbox" name="auth.method.esia" ${prop['auth.method.esia'] ? 'checked' : ''} ${esiaLogin ? '' : 'disabled'}> auth.method.esia</label>
        <label><input type="checkbox" name="auth.method.alfa.id" ${prop['auth.method.alfa.id'] ? 'checked' : ''} ${alfaIdLogin ? '' : 'disabled'}> auth.method.alfa.id</label>
        <label><input type="checkbox" name="auth.method.sber.id" ${prop['auth.method.sber.id'] ? 'checked' : ''} ${sberIdLogin ? '' : 'disabled'}> auth.method.sber.id</label>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.confirm_methods"/></legend>
        <c:if test="${ngwUnreachable}"><p class="warning"><spring:message code="vpsettingsmanage.ngw_unreachable"/></p></c:if>
        <label><input type="checkbox" name="auth.method.demo" ${prop['auth.method.demo'] ? 'checked' : ''}> auth.method.demo</label>
        <label><input type="checkbox" name="notification.sms.outbound" ${prop['notification.sms.outbound'] ? 'checked' : ''} ${outgoingSms ? '' : 'disabled'}> notification.sms.outbound</label>
        <label><input type="checkbox" name="notification.call.outbound" ${prop['notification.call.outbound'] ? 'checked' : ''} ${outgoingCall ? '' : 'disabled'}> notification.call.outbound</label>
        <label>outbound.call.timeout <input name="outbound.call.timeout" value="${prop['outbound.call.timeout'].seconds}" size="3"></label>
        <label><input type="checkbox" name="notification.sms.inbound" ${prop['notification.sms.inbound'] ? 'checked' : ''} ${incomingSms ? '' : 'disabled'}> notification.sms.inbound</label>
        <label><input type="checkbox" name="notification.call.inbound" ${prop['notification.call.inbound'] ? 'checked' : ''} ${incomingCall ? '' : 'disabled'}> notification.call.inbound</label>
        <label><input type="checkbox" name="notification.email.outbound" ${prop['notification.email.outbound'] ? 'checked' : ''} ${emailLogin ? '' : 'disabled'}> notification.email.outbound</label>
        <label><input type="checkbox" name="auth.method.fanid" ${prop['auth.method.fanid'] ? 'checked' : ''}> auth.method.fanid</label>
        <label><input type="checkbox" name="auth.method.mobileId" ${prop['auth.method.mobileId'] ? 'checked' : ''} ${mobileId ? '' : 'disabled'}> auth.method.mobileId</label>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.reg_params"/></legend>
        <c:forEach items="${fn:split('auth.params.additional auth.params.name auth.params.name.required auth.params.family auth.params.family.required auth.params.email auth.params.email.required advertising.allowed advertising.required', ' ')}" var="name">
            <label><input type="checkbox" name="${name}" ${prop[name] ? 'checked' : ''}> ${name}</label>
        </c:forEach>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.sms"/></legend>
        <label>country.code.default <input name="country.code.default" value="<c:out value="${prop['country.code.default']}"/>"></label>
        <label><input type="checkbox" name="country.code.selection.allowed" ${prop['country.code.selection.allowed'] ? 'checked' : ''}> country.code.selection.allowed</label>
        <label>country.code.preferred <input name="country.code.preferred" value="<c:out value="${prop['country.code.preferred']}"/>"></label>
        <label>sms.email.seconds.between.attempts <input name="sms.email.seconds.between.attempts" value="<c:out value="${prop['sms.email.seconds.between.attempts']}"/>" size="4"></label>
        <label><input type="checkbox" name="sms.cut.ssid" ${prop['sms.cut.ssid'] ? 'checked' : ''}> sms.cut.ssid</label>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.antispam"/></legend>
        <label><input type="checkbox" name="captcha" ${prop['captcha.enabled'] ? 'checked' : ''}> captcha.enabled</label>
        <label>captcha.length <input name="captcha.length" value="<c:out value="${prop['captcha.length']}"/>" size="2"></label>
        <label><input type="checkbox" name="sms.restrict" ${prop['sms.restrict'] ? 'checked' : ''}> sms.restrict</label>
        <label>sms.attempts.max <input name="sms.attempts.max" value="<c:out value="${prop['sms.attempts.max']}"/>" size="3"></label>
        <label>sms.ban.seconds <input name="sms.ban.seconds" value="<c:out value="${prop['sms.ban.seconds']}"/>" size="6"></label>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.pages"/></legend>
        <c:forEach items="${fn:split('help.enabled success.enabled welcome.enabled cookie.enabled', ' ')}" var="name">
            <label><input type="checkbox" name="${name}" ${prop[name] ? 'checked' : ''}> ${name}</label>
        </c:forEach><br>
        <c:forEach begin="1" end="5" var="index">
            <label>page${index} <input name="page${index}" value="<c:out value="${prop['redirect.pages'][index - 1]}"/>"></label>
        </c:forEach>
    </fieldset>
    <fieldset>
        <legend><spring:message code="vpsettingsmanage.schedule"/></legend>
        <label>schedule.main <select name="schedule.main">
            <option value=""></option>
            <c:forEach items="${workSchedules}" var="schedule">
                <option value="${schedule.id}" ${prop['schedule.main'] == schedule.id ? 'selected' : ''}><c:out value="${schedule.name}"/></option>
            </c:forEach>
        </select></label>
    </fieldset>
    <button type="submit"><spring:message code="common.save"/></button>
    <pre id="vpSettingsAnswer"></pre>
</form>
<script>
    document.getElementById('vpSettings').onsubmit = function (event) {
        event.preventDefault();
        var params = epcForm(this, 'change_config_settings');
        // Empty page names are not sent: only the pages that have a name are kept.
        for (var index = 1; index <= 5; index++) {
            if (!params.get('page' + index)) {
                params.delete('page' + index);
            }
        }
        epcPost(params, epcShow('vpSettingsAnswer'));
    };
</script>
