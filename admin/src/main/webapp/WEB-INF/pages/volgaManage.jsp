<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_volga_settings">
    <p><label><spring:message code="settings.url"/> <input name="url" value="<c:out value="${volgaProps['url']}"/>"></label></p>
    <p><label><spring:message code="volgamanage.api_id"/> <input name="api.id" value="<c:out value="${volgaProps['api.id']}"/>"></label></p>
    <p><label><spring:message code="volgamanage.api_key"/> <input name="api.key" value="<c:out value="${volgaProps['api.key']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
