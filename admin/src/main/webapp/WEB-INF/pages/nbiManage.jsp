<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_nbi_settings">
    <p><label><spring:message code="settings.protocol"/> <input name="protocol" value="<c:out value="${nbi['protocol']}"/>"></label></p>
    <p><label><spring:message code="settings.host"/> <input name="host" value="<c:out value="${nbi['host']}"/>"></label></p>
    <p><label><spring:message code="settings.port"/> <input name="port" value="<c:out value="${nbi['port']}"/>"></label></p>
    <p><label><spring:message code="nbimanage.path"/> <input name="path" value="<c:out value="${nbi['path']}"/>"></label></p>
    <p><label><spring:message code="settings.login"/> <input name="login" value="<c:out value="${nbi['login']}"/>"></label></p>
    <p><label><spring:message code="settings.password"/> <input type="password" name="password" value="<c:out value="${nbi['password']}"/>"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
