<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Error page: the code of the error and its message, and the hint the page was sent with. --%>
<h1 class="custom-header"><c:out value="${errorMessage}"/></h1>
<c:if test="${not empty param.hint}"><p id="hint"><c:out value="${param.hint}"/></p></c:if>
<p id="error-code">Error <c:out value="${errorCode}"/> (<c:out value="${errorMnemonics}"/>)</p>
<c:if test="${not empty formAction}"><p><a href="<c:out value='${formAction}'/>">OK</a></p></c:if>
