<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_notif_gw_settings">
    <p><label><spring:message code="settings.host"/> <input name="host" value="<c:out value="${ngw['host']}"/>"></label></p>
    <p><label><spring:message code="settings.port"/> <input name="port" value="<c:out value="${ngw['port']}"/>"></label></p>
    <p><label><input type="checkbox" name="sms.templated" ${ngw['sms.templated'] ? 'checked' : ''}> <spring:message code="ngwmanage.templated_sms"/></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
