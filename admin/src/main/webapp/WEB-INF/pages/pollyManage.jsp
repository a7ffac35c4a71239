<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="polly">
    <c:if test="${not pollyAvailable}"><p class="warning"><spring:message code="pollymanage.unavailable"/></p></c:if>
    <c:if test="${isLocalhost}"><p><spring:message code="pollymanage.localhost"/></p></c:if>
    <h3><spring:message code="pollymanage.local"/></h3>
    <form data-action="change_polly_settings">
        <p><label><input type="checkbox" name="enabled" ${localProperties['enabled'] ? 'checked' : ''}> <spring:message code="settings.enabled"/></label></p>
        <p><label><input type="checkbox" name="proxy.pass" ${localProperties['proxy.pass'] ? 'checked' : ''}> <spring:message code="pollymanage.proxy_pass"/></label></p>
        <p><label><spring:message code="settings.url"/> <input name="http.url" value="<c:out value="${localProperties['http.url']}"/>"></label></p>
        <p><label><spring:message code="settings.host"/> <input name="grpc.host" value="<c:out value="${localProperties['grpc.host']}"/>"></label></p>
        <p><label><spring:message code="settings.port"/> <input name="grpc.port" value="<c:out value="${localProperties['grpc.port']}"/>"></label></p>
        <p><label><spring:message code="pollymanage.secret"/> <input type="password" name="secret" value="<c:out value="${localProperties['secret']}"/>"></label></p>
        <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
    </form>
    <h3><spring:message code="pollymanage.remote"/></h3>
    <dl>
        <c:forEach items="${remoteProperties}" var="property">
            <dt><c:out value="${property.key}"/></dt><dd><c:out value="${property.value}"/></dd>
        </c:forEach>
    </dl>
</section>
<%@ include file="asyncForm.jspf" %>
