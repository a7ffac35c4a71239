<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_sats_settings">
    <p><label><input type="checkbox" name="enabled" ${satsProps['enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
    <p><label><spring:message code="settings.url"/> <input name="url" value="<c:out value="${satsProps['url']}"/>"></label></p>
    <p><label><spring:message code="settings.max_connections"/> <input name="connections.max" value="<c:out value="${satsProps['connections.max']}"/>"></label></p>
    <p><label><spring:message code="settings.timeout"/> <input name="connection.timeout" value="<c:out value="${satsProps['connection.timeout']}"/>"></label></p>
    <p><label><spring:message code="satsmanage.nas_id"/> <input name="nas.id" value="<c:out value="${satsProps['nas.id']}"/>"></label></p>
    <p><label><spring:message code="satsmanage.nas_secret"/> <input type="password" name="nas.secret" value="<c:out value="${satsProps['nas.secret']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
