<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_payment_settings">
    <p><label><spring:message code="settings.timeout"/> <input name="sberbank.connection.timeout" value="<c:out value="${paymentProps['sberbank.connection.timeout']}"/>"></label></p>
    <p><label><spring:message code="settings.max_connections"/> <input name="sberbank.connections.max" value="<c:out value="${paymentProps['sberbank.connections.max']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
