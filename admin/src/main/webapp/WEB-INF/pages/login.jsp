<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><spring:message code="login.title"/></title>
    <link rel="icon" href="<c:out value="${faviconPath}"/>">
</head>
<body>
<h1><spring:message code="login.title"/></h1>
<c:if test="${not empty title}"><p><c:out value="${title}"/></p></c:if>
<c:if test="${param.logout != null}"><p class="info"><spring:message code="login.logged_out"/></p></c:if>
<c:if test="${not empty errorMsg}"><p class="error"><c:out value="${errorMsg}"/></p></c:if>
<form method="post" action="auth">
    <p><label><spring:message code="login.login"/> <input type="text" name="login" autofocus></label></p>
    <p><label><spring:message code="login.password"/> <input type="password" name="password"></label></p>
    <c:if test="${captchaNeeded}">
        <p><img src="get-captcha" alt="captcha"></p>
        <p><label><spring:message code="login.captcha"/> <input type="text" name="captcha_key"></label></p>
    </c:if>
    <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
    <p><button type="submit"><spring:message code="login.submit"/></button></p>
</form>
</body>
</html>
