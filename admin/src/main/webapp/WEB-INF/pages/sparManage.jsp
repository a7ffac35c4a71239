<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_spar_settings">
    <p><label><input type="checkbox" name="enabled" ${sparProps['enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
    <p><label><spring:message code="settings.url"/> <input name="api.url" value="<c:out value="${sparProps['api.url']}"/>"></label></p>
    <p><label><spring:message code="settings.login"/> <input name="username" value="<c:out value="${sparProps['username']}"/>"></label></p>
    <p><label><spring:message code="settings.password"/> <input type="password" name="password" value="<c:out value="${sparProps['password']}"/>"></label></p>
    <p><label><spring:message code="settings.timeout"/> <input name="connection.timeout" value="<c:out value="${sparProps['connection.timeout']}"/>"></label></p>
    <p><label><spring:message code="settings.max_connections"/> <input name="connections.max" value="<c:out value="${sparProps['connections.max']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
