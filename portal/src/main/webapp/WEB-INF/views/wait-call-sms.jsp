<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Inbound call/SMS: the guest calls or texts one of the numbers from the phone of the
     login; the page asks whether the gateway's event has signed them in and then follows the
     redirect. --%>
<p id="instruction"><spring:message code="page.wait.${authType}" arguments="${login}" htmlEscape="true"/></p>
<ul id="phonesForInbound">
    <c:forEach var="phone" items="${phonesForInbound}"><li><c:out value="${phone}"/></li></c:forEach>
</ul>
<p><c:out value="${siteDescr}"/></p>
<c:if test="${not disableTimers}">
<script id="authStatus" data-login="<c:out value='${login}'/>">
    var login = document.getElementById('authStatus').dataset.login;
    setInterval(function () {
        fetch('get-auth-status?phoneNumber=' + encodeURIComponent(login))
            .then(function (response) { return response.json(); })
            .then(function (status) {
                if (status.redirectUrl) {
                    location.href = status.redirectUrl;
                }
            });
    }, 3000);
</script>
</c:if>
