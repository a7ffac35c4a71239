<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_bras_settings">
    <p><label><input type="checkbox" name="enabled" ${bras['enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
