<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <title><c:out value="${empty siteTitle ? 'Cyberix Portal' : siteTitle}"/></title>
    <c:if test="${not empty favicon}"><link rel="icon" href="<c:out value="${favicon.optString('url')}"/>"></c:if>
    <c:if test="${not empty generatedCssUrl}"><link rel="stylesheet" href="<c:out value="${generatedCssUrl}"/>"></c:if>
    <c:if test="${not empty generatedCss}"><style>${generatedCss}</style></c:if>
    <c:if test="${not empty customCssUrl}"><link rel="stylesheet" href="<c:out value="${customCssUrl}"/>"></c:if>
</head>
<body>
<tiles:insertAttribute name="body"/>
<c:if test="${not empty customJsUrl}"><script src="<c:out value="${customJsUrl}"/>"></script></c:if>
</body>
</html>
