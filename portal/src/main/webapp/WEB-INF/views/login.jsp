<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Code page: the code that came by SMS, call or e-mail (or the demo password) is entered for
     the login; the delivery status is polled and the code can be sent again. --%>
<h1 class="custom-header"><c:out value="${siteTitle}"/></h1>
<p id="message"><c:out value="${message}"/></p>
<c:if test="${checkStatus}"><p id="sendingResult"></p></c:if>

<form id="authentication" class="json" action="authentication" method="post">
    <input type="hidden" name="login" value="<c:out value='${hiddenLogin}'/>">
    <label><spring:message code="page.index.password.label"/>
        <input name="password" value="<c:out value='${password}'/>" class="custom-input" autocomplete="off"></label>
    <button type="submit" class="primary-button"><spring:message code="page.index.login"/></button>
    <span class="error"></span>
</form>
<c:if test="${authUrl}"><p id="authUrl"><spring:message code="page.login.auth.url"/></p></c:if>

<c:if test="${checkStatus}">
    <%-- The resend puts phonePrefix in place of the login's first character; the login already
         carries its country code, so a phone login goes with a "+" in front and no prefix. --%>
    <form id="resend" class="json" action="send-sms-call-email" method="post"
          data-status-url="<c:out value='${checkStatusUrl}'/>" data-login="<c:out value='${hiddenLogin}'/>"
          data-after="<c:out value='${smsEmailAttemptsPeriod}'/>">
        <input type="hidden" name="authType" value="<c:out value='${authType}'/>">
        <input type="hidden" name="login" value="<c:out value="${authType == 'outbound_email' ? hiddenLogin : '+' += hiddenLogin}"/>">
        <input type="hidden" name="phonePrefix" value="">
        <input type="hidden" name="country" value="<c:out value='${country}'/>">
        <button type="submit" class="slave-button" disabled><spring:message code="page.login.resend"/></button>
        <span class="error"></span>
    </form>
</c:if>
<%@ include file="captcha.jspf" %>
<p><c:out value="${siteDescr}"/></p>
<%@ include file="json-form.jspf" %>
<c:if test="${checkStatus}">
<script>
    // The resend is allowed after the attempts period; the delivery status is asked until the
    // gateway has answered.
    var resend = document.getElementById('resend');
    setTimeout(function () { resend.querySelector('button').disabled = false; }, (Number(resend.dataset.after) || 0) * 1000);
    var poll = setInterval(function () {
        fetch(resend.dataset.statusUrl + '?login=' + encodeURIComponent(resend.dataset.login))
            .then(function (response) { return response.json(); })
            .then(function (status) {
                if (status.sendingResultState === '-1') {
                    return;
                }
                clearInterval(poll);
                document.getElementById('sendingResult').textContent = status.sendingResult || '';
                resend.hidden = !!status.hideAfterError;
            });
    }, 3000);
</script>
</c:if>
