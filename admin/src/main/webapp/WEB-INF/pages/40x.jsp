<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><spring:message code="error.code" arguments="${errorCode}"/></title>
</head>
<body>
<h1><spring:message code="error.code" arguments="${errorCode}"/></h1>
<p><a href="${pageContext.request.contextPath}/epadmin/main.htm"><spring:message code="login.title"/></a></p>
</body>
</html>
