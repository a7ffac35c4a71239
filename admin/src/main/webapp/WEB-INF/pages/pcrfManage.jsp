<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_pcrf_settings">
    <p><label><spring:message code="settings.host"/> <input name="host" value="<c:out value="${pcrf['host']}"/>"></label></p>
    <p><label><spring:message code="settings.port"/> <input name="port" value="<c:out value="${pcrf['port']}"/>"></label></p>
    <p><label><spring:message code="pcrfmanage.read_timeout"/> <input name="read.timeout" value="<c:out value="${pcrf['read.timeout'].seconds}"/>"></label></p>
    <p><label><spring:message code="pcrfmanage.write_timeout"/> <input name="write.timeout" value="<c:out value="${pcrf['write.timeout'].seconds}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
