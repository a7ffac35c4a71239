<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_alfaid_settings" enctype="multipart/form-data">
    <p><label><input type="checkbox" name="alfa.id.enabled" ${alfaidProps['alfa.id.enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
    <p><label><spring:message code="settings.client_id"/> <input name="alfa.id.client.id" value="<c:out value="${alfaidProps['alfa.id.client.id']}"/>"></label></p>
    <p><label><spring:message code="settings.client_secret"/> <input type="password" name="alfa.id.client.secret" value="<c:out value="${alfaidProps['alfa.id.client.secret']}"/>"></label></p>
    <p><label><spring:message code="settings.environment"/> <select name="alfa.id.environment">
        <c:forEach items="${alfaidIntegration}" var="env">
            <option value="${env.key}" ${env.key == alfaidProps['alfa.id.environment'] ? 'selected' : ''}><c:out value="${env.value}"/></option>
        </c:forEach>
    </select></label></p>
    <p><label><spring:message code="settings.scopes"/> <input name="alfa.id.scopes" value="<c:out value="${alfaidProps['alfa.id.scopes']}"/>"></label></p>
    <p><label><spring:message code="alfaid.manage.certificate.title"/> <input type="file" name="alfa.id.container.password"></label></p>
    <p><label><spring:message code="settings.container_password"/> <input type="password" name="alfa.id.container.password" value="<c:out value="${alfaidProps['alfa.id.container.password']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
