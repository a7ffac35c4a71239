<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_sberid_settings" enctype="multipart/form-data">
    <p><label><input type="checkbox" name="sber.id.enabled" ${sberidProps['sber.id.enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
    <p><label><spring:message code="settings.client_id"/> <input name="sber.id.client.id" value="<c:out value="${sberidProps['sber.id.client.id']}"/>"></label></p>
    <p><label><spring:message code="settings.client_secret"/> <input type="password" name="sber.id.client.secret" value="<c:out value="${sberidProps['sber.id.client.secret']}"/>"></label></p>
    <p><label><spring:message code="settings.environment"/> <select name="sber.id.environment">
        <c:forEach items="${sberidIntegration}" var="env">
            <option value="${env.key}" ${env.key == sberidProps['sber.id.environment'] ? 'selected' : ''}><c:out value="${env.value}"/></option>
        </c:forEach>
    </select></label></p>
    <p><label><spring:message code="settings.scopes"/> <input name="sber.id.scopes" value="<c:out value="${sberidProps['sber.id.scopes']}"/>"></label></p>
    <p><label><spring:message code="sberid.manage.certificate.title"/> <input type="file" name="sber.id.container.password"></label></p>
    <p><label><spring:message code="settings.container_password"/> <input type="password" name="sber.id.container.password" value="<c:out value="${sberidProps['sber.id.container.password']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
