<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_rtk_payment_settings" enctype="multipart/form-data">
    <p><label><spring:message code="paymentManageRtk.rostelecom.user.url.title"/> <input name="rostelecom.user.url" value="<c:out value="${paymentPropsRtk['rostelecom.user.url']}"/>"></label></p>
    <p><label><spring:message code="paymentManageRtk.rostelecom.base.m2m.url.title"/> <input name="rostelecom.base.m2m.url" value="<c:out value="${paymentPropsRtk['rostelecom.base.m2m.url']}"/>"></label></p>
    <p><label><spring:message code="paymentManageRtk.rostelecom.src.system.id.title"/> <input name="rostelecom.src.system.id" value="<c:out value="${paymentPropsRtk['rostelecom.src.system.id']}"/>"></label></p>
    <p><label><spring:message code="settings.max_connections"/> <input name="rostelecom.connections.max" value="<c:out value="${paymentPropsRtk['rostelecom.connections.max']}"/>"></label></p>
    <p><label><spring:message code="settings.timeout"/> <input name="rostelecom.connection.timeout" value="<c:out value="${paymentPropsRtk['rostelecom.connection.timeout']}"/>"></label></p>
    <p><label><spring:message code="paymentManageRtk.rostelecom.container.certificate.title"/> <input type="file" name="rostelecom.container"></label></p>
    <p><label><spring:message code="settings.container_password"/> <input type="password" name="rostelecom.container.password" value="<c:out value="${paymentPropsRtk['rostelecom.container.password']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
