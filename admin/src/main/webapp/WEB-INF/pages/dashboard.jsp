<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<jsp:useBean id="loginTime" class="java.util.Date"/>
<jsp:setProperty name="loginTime" property="time" value="${(loginDate + userTimeOffset) * 1000}"/>
<section class="dashboard">
    <c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
    <p><spring:message code="dashboard.operator"/>: <c:out value="${operatorName} ${operatorFamily}"/></p>
    <p><spring:message code="dashboard.role"/>: <c:out value="${role}"/></p>
    <p><spring:message code="dashboard.login_date"/>: <fmt:formatDate value="${loginTime}" pattern="dd.MM.yyyy HH:mm:ss" timeZone="UTC"/></p>
</section>
