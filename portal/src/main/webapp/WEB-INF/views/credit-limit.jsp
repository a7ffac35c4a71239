<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Credit limit page: the portal's credit-limit content and the button that goes on (session-over). --%>
<iframe id="content" src="<c:out value='${creditLimitHtml}'/>"></iframe>
<form method="post" action="session-over">
    <button type="submit" class="primary-button"><spring:message code="page.credit.limit.continue" text="Continue"/></button>
</form>
