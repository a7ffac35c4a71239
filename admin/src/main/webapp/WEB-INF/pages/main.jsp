<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="org.cyberix.portal.admin.bean.MenuItem, org.cyberix.portal.admin.bean.UserBeanSecurityContext" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:set var="user" value="${UserBeanSecurityContext.getCurrentUser()}"/>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><c:out value="${title}"/></title>
    <link rel="icon" href="<c:out value="${faviconPath}"/>">
</head>
<body>
<header>
    <h1><c:out value="${title}"/></h1>
    <p><spring:message code="main.portal"/>: <c:out value="${portal.name}"/> (<c:out value="${portal.domain}"/>)</p>
    <form method="post" action="logout">
        <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
        <button type="submit"><spring:message code="main.logout"/></button>
    </form>
    <p><a href="openCab.htm" target="_blank"><spring:message code="opencab.submit"/></a></p>
</header>
<nav>
    <ul>
        <c:forEach items="${MenuItem.values()}" var="item">
            <c:if test="${item.isPermittedFor(user)}">
                <c:url var="itemUrl" value="main.htm"><c:param name="vp" value="${portal.name}"/><c:param name="menu" value="${item}"/></c:url>
                <li><a href="${itemUrl}"><c:out value="${item.title}"/></a></li>
            </c:if>
        </c:forEach>
    </ul>
</nav>
<%@ include file="portals.jspf" %>
<c:if test="${not empty errorMsg}"><p class="error"><c:out value="${errorMsg}"/></p></c:if>
<c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
<c:if test="${not empty successMsg}"><p class="success"><c:out value="${successMsg}"/></p></c:if>
<main>
    <h2><c:out value="${menu.title}"/></h2>
    <jsp:include page="${menu.jspPage}"/>
</main>
<script>
    // While the operator works on the page, /idle keeps the session: at half the session timeout
    // (get_session_timeout, in minutes) once there was a key, click or move since the last call.
    (function () {
        var used = false;
        ['keydown', 'mousedown', 'mousemove', 'scroll'].forEach(function (type) {
            document.addEventListener(type, function () {
                used = true;
            });
        });
        epcPost(new URLSearchParams({action: 'get_session_timeout'})).then(function (answer) {
            setInterval(function () {
                if (used) {
                    used = false;
                    fetch('idle');
                }
            }, answer.timeout * 30000);
        });
    })();
</script>
</body>
</html>
