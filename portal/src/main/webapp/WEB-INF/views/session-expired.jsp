<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Session expired: the guest starts again from formAction. --%>
<h1 class="custom-header"><spring:message code="page.session.expired" text="Your session has expired"/></h1>
<form method="get" action="<c:out value='${formAction}'/>">
    <button type="submit" class="primary-button"><spring:message code="page.session.expired.restart" text="Start again"/></button>
</form>
