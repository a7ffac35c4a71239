<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_wificab_settings">
    <p><label><spring:message code="settings.protocol"/> <input name="protocol" value="<c:out value="${wifiCab['protocol']}"/>"></label></p>
    <p><label><spring:message code="settings.host"/> <input name="host" value="<c:out value="${wifiCab['host']}"/>"></label></p>
    <p><label><spring:message code="settings.port"/> <input name="port" value="<c:out value="${wifiCab['port']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
