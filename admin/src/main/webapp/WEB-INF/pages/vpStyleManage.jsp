<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The portal's appearance in the preview language: its model, the start page's labels (action
     change_labels), the phone placeholder (change_phone_placeholder_enabled) and the promo banner
     timeouts (change_promo_banner_timout). --%>
<form id="vpLabels">
    <fieldset>
        <legend><spring:message code="vpstylemanage.labels"/> (<c:out value="${demoLanguage}"/>)</legend>
        <input type="hidden" name="language" value="<c:out value="${demoLanguage}"/>">
        <label>indexAuthButtonLabel <input name="indexAuthButtonLabel" value="<c:out value="${messages['portal.index.auth_button.label']}"/>"></label><br>
        <label>indexPmsAuthButtonLabel <input name="indexPmsAuthButtonLabel" value="<c:out value="${messages['portal.index.pms_auth_button.label']}"/>"></label><br>
        <label>indexMobileIdButtonLabel <input name="indexMobileIdButtonLabel" value="<c:out value="${messages['portal.index.mobileId_button.label']}"/>"></label><br>
        <label>indexRegisterButtonLabel <input name="indexRegisterButtonLabel" value="<c:out value="${messages['portal.index.register_button']}"/>"></label><br>
        <label>indexNameFieldLabel <input name="indexNameFieldLabel" value="<c:out value="${messages['portal.index.name_field.label']}"/>"></label><br>
        <label>indexPasswordFieldLabel <input name="indexPasswordFieldLabel" value="<c:out value="${messages['portal.index.password_field.label']}"/>"></label><br>
        <label>indexPmsNameFieldLabel <input name="indexPmsNameFieldLabel" value="<c:out value="${messages['portal.index.pms_name_field.label']}"/>"></label><br>
        <label>indexPmsPasswordFieldLabel <input name="indexPmsPasswordFieldLabel" value="<c:out value="${messages['portal.index.pms_password_field.label']}"/>"></label><br>
        <label>adCheckboxTitle <input name="adCheckboxTitle" value="<c:out value="${messages['site.index.advertising.approval']}"/>"></label><br>
        <button type="submit"><spring:message code="common.save"/></button>
    </fieldset>
</form>
<form id="vpPlaceholder">
    <label><input type="checkbox" name="indexPlaceholderPhoneEnable" value="true" ${indexPlaceholderPhoneEnable ? 'checked' : ''}>
        <spring:message code="vpstylemanage.placeholder"/></label>
    <button type="submit"><spring:message code="common.save"/></button>
</form>
<form id="vpPromo">
    <spring:message code="vpstylemanage.promo"/>
    <input name="startPromoTimeout" value="<c:out value="${config['promo.start.timeout']}"/>" size="3">
    <input name="finalPromoTimeout" value="<c:out value="${config['promo.final.timeout']}"/>" size="3">
    <button type="submit"><spring:message code="common.save"/></button>
</form>
<pre id="vpStyleAnswer"></pre>
<h3><spring:message code="vpstylemanage.model"/></h3>
<dl class="vp-style">
    <dt>page titles</dt><dd><c:out value="${regPhoneFormTitle} ${regEmailFormTitle} ${authFormTitle} ${pmsAuthFormTitle} ${dataSharingDescription}"/></dd>
    <dt>tariffs</dt><dd><c:forEach items="${tariffs}" var="tariff"><c:out value="${tariff.code} "/></c:forEach></dd>
    <dt>modes</dt><dd>regEnabled=${regEnabled} loginEnabled=${loginEnabled} pmsLoginEnabled=${pmsLoginEnabled}
        esiaEnabled=${esiaEnabled} alfaIdEnabled=${alfaIdEnabled} sberIdEnabled=${sberIdEnabled} brasEnabled=${brasEnabled}
        satsEnabled=${satsEnabled} mobileId=${mobileId} useAmPm=${useAmPm}
        changeUserAgreementAllowed=${changeUserAgreementAllowed}</dd>
    <dt>payment gateway</dt><dd><c:out value="${paymentGatewayName} (${sberbankGatewayName}, ${rostelecomGatewayName})"/></dd>
    <dt>portalLocales</dt><dd><c:out value="${portalLocales}"/></dd>
    <dt>schedules</dt><dd><c:forEach items="${schedules}" var="schedule"><c:out value="${schedule.id}:${schedule.name} "/></c:forEach>
        scheduleId=${scheduleId}</dd>
    <dt>resourceLinks</dt><dd><code><c:out value="${resourceLinks}"/></code></dd>
    <dt>portalResources</dt><dd><code><c:out value="${portalResources}"/></code></dd>
    <dt>commonStyle</dt><dd><code><c:out value="${commonStyle}"/></code></dd>
    <dt>custom CSS / JS</dt><dd>hasCustomCss=${hasCustomCss} (<c:out value="${customCssDefaultFileName}"/>)
        hasCustomJs=${hasCustomJs} (<c:out value="${customJsDefaultFileName}"/>)</dd>
    <dt>messages</dt><dd><c:forEach items="${messages}" var="entry"><c:out value="${entry.key}=${entry.value}"/><br></c:forEach></dd>
</dl>
<script>
    (function () {
        function send(id, action) {
            document.getElementById(id).onsubmit = function (event) {
                event.preventDefault();
                epcPost(epcForm(this, action), epcShow('vpStyleAnswer'));
            };
        }
        send('vpLabels', 'change_labels');
        send('vpPlaceholder', 'change_phone_placeholder_enabled');
        send('vpPromo', 'change_promo_banner_timout');
    })();
</script>
