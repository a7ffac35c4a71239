<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Start page: the portal's start promo banner (promo.jspf) and start content, then the login
     methods the portal has on. The sign-in services are links; password, PMS and registration (by
     code, Mobile ID or FAN ID) are forms, each under the portal's title of it, posted by the script
     of json-form.jspf, with the page's captcha. The link to the user agreement stands where the
     portal's userAgreementPosition says. --%>
<h1 class="custom-header"><c:out value="${siteTitle}"/></h1>
<c:if test="${not empty param.hint}"><p id="hint"><c:out value="${param.hint}"/></p></c:if>
<%@ include file="promo.jspf" %>
<iframe id="content" src="<c:out value='${customContentUrl}'/>"></iframe>
<ul id="login-methods">
    <c:if test="${esiaLogin}"><li><a id="esiaLogin" href="esia-redirect"><spring:message code="page.index.esia"/></a></li></c:if>
    <c:if test="${alfaIdLogin}"><li><a id="alfaIdLogin" href="alfa-redirect"><spring:message code="page.index.alfa.id"/></a></li></c:if>
    <c:if test="${sberIdLogin}"><li><a id="sberIdLogin" href="sber-redirect"><spring:message code="page.index.sber.id"/></a></li></c:if>
</ul>
<p><c:out value="${siteDescr}"/></p>
<c:if test="${authEnabled}">
<iframe id="auth-form-title" src="<c:out value='${authFormTitleHtml}'/>"></iframe>
<form id="authentication" class="json" action="authentication" method="post">
    <label><c:out value="${indexNameFieldLabel}"/> <input name="login" class="custom-input"></label>
    <label><c:out value="${indexPasswordFieldLabel}"/> <input name="password" type="password" class="custom-input"></label>
    <button type="submit" class="primary-button"><c:out value="${indexAuthButtonLabel}"/></button>
    <span class="error"></span>
</form>
</c:if>
<c:if test="${pmsAuthEnabled}">
<iframe id="pms-auth-form-title" src="<c:out value='${pmsAuthFormTitleHtml}'/>"></iframe>
<form id="pmsAuthentication" class="json" action="pmsAuthentication" method="post">
    <label><c:out value="${indexPmsNameFieldLabel}"/> <input name="login" class="custom-input"></label>
    <label><c:out value="${indexPmsPasswordFieldLabel}"/> <input name="password" class="custom-input"></label>
    <button type="submit" class="primary-button"><c:out value="${indexPmsAuthButtonLabel}"/></button>
    <span class="error"></span>
</form>
</c:if>
<c:if test="${regEnabled or fanIdAuthEnabled}">
<iframe id="reg-phone-form-title" src="<c:out value='${regPhoneFormTitleHtml}'/>"></iframe>
<iframe id="reg-email-form-title" src="<c:out value='${regEmailFormTitleHtml}'/>" hidden></iframe>
<form id="register" class="json" action="register" method="post">
    <select name="authType" aria-label="authType" class="custom-input">
      <c:if test="${regEnabled}">
        <c:if test="${outboundSms}"><option value="outbound_sms"><spring:message code="page.index.way.outbound_sms"/></option></c:if>
        <c:if test="${outboundCall}"><option value="outbound_call"><spring:message code="page.index.way.outbound_call"/></option></c:if>
        <c:if test="${outboundEmail}"><option value="outbound_email"><c:out value="${indexRegisterEmailButtonLabel}"/></option></c:if>
        <c:if test="${inboundSms}"><option value="inbound_sms"><spring:message code="page.index.way.inbound_sms"/></option></c:if>
        <c:if test="${inboundCall}"><option value="inbound_call"><spring:message code="page.index.way.inbound_call"/></option></c:if>
        <c:if test="${smsDemoMode}"><option value="demo"><spring:message code="page.index.way.demo"/></option></c:if>
        <c:if test="${mobileId}"><option value="mobile_id"><c:out value="${indexMobileIdButtonLabel}"/></option></c:if>
      </c:if>
        <c:if test="${fanIdAuthEnabled}"><option value="fan_id"><spring:message code="fan.id.signin"/></option></c:if>
    </select>
    <input type="hidden" name="country" value="<c:out value="${fn:substringBefore(defaultCountryCode, '/')}"/>">
    <input name="phonePrefix" size="4" class="custom-input" aria-label="phonePrefix" value="<c:out value="${fn:substringAfter(defaultCountryCode, '/')}"/>">
    <input name="login" aria-label="login" class="custom-input" placeholder="<spring:message code='page.index.phone.or.email'/>">
    <c:if test="${fanIdAuthEnabled}"><label id="fanId"><spring:message code="fan.id.name"/> <input name="fanId" class="custom-input"></label></c:if>
    <c:if test="${useAdditionalParams}">
        <c:if test="${useParamName}"><input name="clientName" aria-label="clientName" class="custom-input"<c:if test="${requiredParamName}"> required</c:if>></c:if>
        <c:if test="${useParamFamily}"><input name="clientFamily" aria-label="clientFamily" class="custom-input"<c:if test="${requiredParamFamily}"> required</c:if>></c:if>
        <c:if test="${useParamEmail}"><input name="clientEmail" aria-label="clientEmail" class="custom-input"<c:if test="${requiredParamEmail}"> required</c:if>></c:if>
    </c:if>
    <c:if test="${allowAdvertising}"><label><input type="checkbox" name="allowAdvertising"<c:if test="${advertisingRequired}"> required</c:if>> <c:out value="${adCheckboxTitle}"/></label>
        <a id="promo-agreement" href="promo-agreement"><spring:message code="page.index.promo.agreement"/></a></c:if>
    <c:if test="${ageConfirmEnabled}"><label><input type="checkbox" name="ageConfirmed"<c:if test="${ageConfirmRequired}"> required</c:if>> <spring:message code="page.index.age.confirm" arguments="${ageConfirmValue}"/></label></c:if>
    <button type="submit" class="primary-button"><c:out value="${indexRegisterButtonLabel}"/></button>
    <span class="error"></span>
</form>
<script id="register-checks" data-domains="<c:forEach items='${allowedDomains}' var='domain'><c:out value='${domain}'/>,</c:forEach>">
    // The FAN ID field is shown for that way only, the portal's title of the e-mail registration in
    // place of the phone one while the e-mail way is chosen. An address for a code by e-mail is
    // checked before it is posted: a name of usernameRegex at one of the portal's allowed domains
    // (any domain when it names none).
    (function () {
        var form = document.getElementById('register');
        var way = form.elements.authType;
        var fanId = document.getElementById('fanId');
        var emailTitle = document.getElementById('reg-email-form-title');
        var domains = document.getElementById('register-checks').dataset.domains.toLowerCase().split(',').filter(Boolean);
        var address = new RegExp('^(?:${usernameRegex})@(.+)$');
        function showWay() {
            if (fanId) { fanId.hidden = way.value !== 'fan_id'; }
            emailTitle.hidden = way.value !== 'outbound_email';
            document.getElementById('reg-phone-form-title').hidden = !emailTitle.hidden;
        }
        way.addEventListener('change', showWay);
        showWay();
        form.addEventListener('submit', function (event) {
            var match = address.exec(form.elements.login.value);
            var error = way.value !== 'outbound_email' ? ''
                : !match ? '<spring:message code="email.invalid.message" javaScriptEscape="true"/>'
                : domains.length && domains.indexOf(match[1].toLowerCase()) < 0
                    ? '<spring:message code="page.index.email.domains" javaScriptEscape="true"/> ' + domains.join(', ') : '';
            if (error) {
                event.preventDefault();
                event.stopImmediatePropagation();
                form.querySelector('.error').textContent = error;
            }
        });
    })();
</script>
</c:if>
<%@ include file="captcha.jspf" %>
<c:if test="${helpEnabled}"><p><a id="help" href="help"><spring:message code="page.index.help"/></a></p></c:if>
<p id="agreement" style="text-align: <c:out value='${userAgreementPosition}'/>"><a href="agreement"><spring:message code="page.index.agreement"/></a></p>
<%@ include file="json-form.jspf" %>
