<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Start page: the login methods the portal has on. --%>
<h1><c:out value="${siteTitle}"/></h1>
<ul id="login-methods">
    <c:if test="${authEnabled}"><li id="login">login</li></c:if>
    <c:if test="${pmsAuthEnabled}"><li id="pmsLogin">pmsLogin</li></c:if>
    <c:if test="${regEnabled}"><li id="registration">registration</li></c:if>
    <c:if test="${outboundSms}"><li id="outboundSms">outboundSms</li></c:if>
    <c:if test="${outboundCall}"><li id="outboundCall">outboundCall</li></c:if>
    <c:if test="${inboundSms}"><li id="inboundSms">inboundSms</li></c:if>
    <c:if test="${inboundCall}"><li id="inboundCall">inboundCall</li></c:if>
    <c:if test="${outboundEmail}"><li id="outboundEmail">outboundEmail</li></c:if>
    <c:if test="${smsDemoMode}"><li id="smsDemoMode">smsDemoMode</li></c:if>
    <c:if test="${mobileId}"><li id="mobileId">mobileId</li></c:if>
    <c:if test="${fanIdAuthEnabled}"><li id="fanIdAuth">fanIdAuth</li></c:if>
    <c:if test="${esiaLogin}"><li id="esiaLogin">esiaLogin</li></c:if>
    <c:if test="${alfaIdLogin}"><li id="alfaIdLogin">alfaIdLogin</li></c:if>
    <c:if test="${sberIdLogin}"><li id="sberIdLogin">sberIdLogin</li></c:if>
</ul>
<p><c:out value="${siteDescr}"/></p>
<%-- Issue 9: password login (J4) and registration by code (J6), posted by the script of
     json-form.jspf, with the page's captcha (J3). --%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:if test="${authEnabled}">
<form id="authentication" class="json" action="authentication" method="post">
    <label><c:out value="${indexNameFieldLabel}"/> <input name="login"></label>
    <label><c:out value="${indexPasswordFieldLabel}"/> <input name="password" type="password"></label>
    <button type="submit"><c:out value="${indexAuthButtonLabel}"/></button>
    <span class="error"></span>
</form>
</c:if>
<c:if test="${regEnabled}">
<form id="register" class="json" action="register" method="post">
    <select name="authType" aria-label="authType">
        <c:if test="${outboundSms}"><option value="outbound_sms"><spring:message code="page.index.way.outbound_sms"/></option></c:if>
        <c:if test="${outboundCall}"><option value="outbound_call"><spring:message code="page.index.way.outbound_call"/></option></c:if>
        <c:if test="${outboundEmail}"><option value="outbound_email"><c:out value="${indexRegisterEmailButtonLabel}"/></option></c:if>
        <c:if test="${inboundSms}"><option value="inbound_sms"><spring:message code="page.index.way.inbound_sms"/></option></c:if>
        <c:if test="${inboundCall}"><option value="inbound_call"><spring:message code="page.index.way.inbound_call"/></option></c:if>
        <c:if test="${smsDemoMode}"><option value="demo"><spring:message code="page.index.way.demo"/></option></c:if>
    </select>
    <input type="hidden" name="country" value="<c:out value="${fn:substringBefore(defaultCountryCode, '/')}"/>">
    <input name="phonePrefix" size="4" aria-label="phonePrefix" value="<c:out value="${fn:substringAfter(defaultCountryCode, '/')}"/>">
    <input name="login" aria-label="login" placeholder="<spring:message code='page.index.phone.or.email'/>">
    <c:if test="${useAdditionalParams}">
        <c:if test="${useParamName}"><input name="clientName" aria-label="clientName"<c:if test="${requiredParamName}"> required</c:if>></c:if>
        <c:if test="${useParamFamily}"><input name="clientFamily" aria-label="clientFamily"<c:if test="${requiredParamFamily}"> required</c:if>></c:if>
        <c:if test="${useParamEmail}"><input name="clientEmail" aria-label="clientEmail"<c:if test="${requiredParamEmail}"> required</c:if>></c:if>
    </c:if>
    <c:if test="${allowAdvertising}"><label><input type="checkbox" name="allowAdvertising"> <c:out value="${adCheckboxTitle}"/></label></c:if>
    <c:if test="${ageConfirmEnabled}"><label><input type="checkbox" name="ageConfirmed"> <spring:message code="page.index.age.confirm" arguments="${ageConfirmValue}"/></label></c:if>
    <button type="submit"><c:out value="${indexRegisterButtonLabel}"/></button>
    <span class="error"></span>
</form>
</c:if>
<%@ include file="captcha.jspf" %>
<%@ include file="json-form.jspf" %>
