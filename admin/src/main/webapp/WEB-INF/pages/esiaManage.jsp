<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_esia_settings" enctype="multipart/form-data">
    <p><label><input type="checkbox" name="esia.enabled" ${esiaProps['esia.enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
    <p><label><spring:message code="settings.client_id"/> <input name="esia.client.id" value="<c:out value="${esiaProps['esia.client.id']}"/>"></label></p>
    <p><label><spring:message code="settings.environment"/> <select name="esia.environment">
        <c:forEach items="${esiaEnvironments}" var="env">
            <option value="${env.key}" ${env.key == esiaProps['esia.environment'] ? 'selected' : ''}><c:out value="${env.value}"/></option>
        </c:forEach>
    </select></label></p>
    <p><label><spring:message code="settings.scopes"/> <input name="esia.scopes" value="<c:out value="${esiaProps['esia.scopes']}"/>"></label></p>
    <p><label><spring:message code="esiamanage.container.certificate.title"/> <input type="file" name="esia.key.container"></label></p>
    <p><label><spring:message code="settings.container_password"/> <input type="password" name="esia.key.password" value="<c:out value="${esiaProps['esia.key.password']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
