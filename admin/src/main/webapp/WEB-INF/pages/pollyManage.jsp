<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="polly">
    <c:if test="${not pollyAvailable}"><p class="warning"><spring:message code="pollymanage.unavailable"/></p></c:if>
    <c:if test="${isLocalhost}"><p><spring:message code="pollymanage.localhost"/></p></c:if>
    <h3><spring:message code="pollymanage.local"/></h3>
    <dl>
        <c:forEach items="${localProperties}" var="property">
            <dt><c:out value="${property.key}"/></dt><dd><c:out value="${property.value}"/></dd>
        </c:forEach>
    </dl>
    <h3><spring:message code="pollymanage.remote"/></h3>
    <dl>
        <c:forEach items="${remoteProperties}" var="property">
            <dt><c:out value="${property.key}"/></dt><dd><c:out value="${property.value}"/></dd>
        </c:forEach>
    </dl>
</section>
