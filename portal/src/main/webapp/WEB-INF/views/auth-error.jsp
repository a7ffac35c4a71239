<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Authorization refused by an access list: which identity (identity) is on which list (type). --%>
<h1 class="custom-header"><spring:message code="page.auth.error" text="Access is refused for this device or number"/></h1>
<p id="auth-error"><c:out value="${param.identity}"/> <c:out value="${param.type}"/></p>
