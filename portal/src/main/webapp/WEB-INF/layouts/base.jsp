<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- The page template: the portal's background (an image, or a muted looping video), its header
     (header image, logo banner, links to its languages), the side and bottom banners around the
     page's body, and the classes that the portal's generated style colours. --%>
<c:set var="background" value="${empty bgImage ? '' : bgImage.optString('url')}"/>
<c:set var="videoBackground" value="${not empty background and fn:startsWith(bgImage.optString('mimeType'), 'video/')}"/>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <title><c:out value="${empty siteTitle ? 'Cyberix Portal' : siteTitle}"/></title>
    <c:if test="${not empty favicon}"><link rel="icon" href="<c:out value="${favicon.optString('url')}"/>"></c:if>
    <c:if test="${not empty background and not videoBackground}"><style>.custom-wrap { background: url("${background}") center / cover; }</style></c:if>
    <c:if test="${not empty generatedCssUrl}"><link rel="stylesheet" href="<c:out value="${generatedCssUrl}"/>"></c:if>
    <c:if test="${not empty generatedCss}"><style>${generatedCss}</style></c:if>
    <c:if test="${not empty customCssUrl}"><link rel="stylesheet" href="<c:out value="${customCssUrl}"/>"></c:if>
</head>
<body class="color-background">
<c:if test="${videoBackground}">
    <video id="background" src="<c:out value="${background}"/>" autoplay muted loop playsinline
           style="position: fixed; top: 0; left: 0; width: 100%; height: 100%; object-fit: cover; z-index: -1"></video>
</c:if>
<div class="custom-wrap">
    <header class="custom-top">
        <c:if test="${not empty topImage and not empty topImage.optString('url')}">
            <img id="top-image" class="custom-logo" src="<c:out value="${topImage.optString('url')}"/>" alt="">
        </c:if>
        <c:set var="place" value="logo"/><%@ include file="banner.jspf" %>
        <c:if test="${fn:length(portalLocales) > 1}">
            <nav id="languages"><c:forEach items="${portalLocales}" var="language">
                <a href="?hl=<c:out value="${language.key}"/>" lang="<c:out value="${language.key}"/>"><c:out value="${language.key}"/></a>
            </c:forEach></nav>
        </c:if>
    </header>
    <c:set var="place" value="left-image"/><%@ include file="banner.jspf" %>
    <main class="custom-main custom-font">
        <tiles:insertAttribute name="body"/>
    </main>
    <c:set var="place" value="right-image"/><%@ include file="banner.jspf" %>
    <%-- A page may link its bottom banner (bottomBannerHref, set by the page's body). --%>
    <c:set var="place" value="bottom-image"/><c:set var="bannerHref" value="${bottomBannerHref}"/><%@ include file="banner.jspf" %>
    <c:set var="place" value="big-bottom-image"/><c:set var="bannerHref" value=""/><%@ include file="banner.jspf" %>
</div>
<c:if test="${not empty customJsUrl}"><script src="<c:out value="${customJsUrl}"/>"></script></c:if>
</body>
</html>
