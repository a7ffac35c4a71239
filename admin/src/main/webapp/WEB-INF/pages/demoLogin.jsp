<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><spring:message code="demo.title"/></title>
</head>
<body>
<h1><spring:message code="demo.title"/></h1>
<p><a href="${pageContext.request.contextPath}/ep-demo/login?locale=en&amp;resourceLinks=%7B%7D&amp;style=%7B%7D&amp;commonStyle=%7B%7D&amp;portalLocales=%7B%7D&amp;defaultCountryCode=russia/7"><spring:message code="demo.login"/></a></p>
</body>
</html>
