<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><spring:message code="opencab.title"/></title>
</head>
<body onload="document.forms[0].submit()">
<form method="post" action="<c:out value="${url}"/>">
    <input type="hidden" name="login" value="<c:out value="${login}"/>">
    <input type="hidden" name="password" value="<c:out value="${password}"/>">
    <noscript><button type="submit"><spring:message code="opencab.submit"/></button></noscript>
</form>
</body>
</html>
