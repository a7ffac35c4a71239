<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Error page: the code of the error and its message. --%>
<h1><c:out value="${errorMessage}"/></h1>
<p id="error-code">Error <c:out value="${errorCode}"/> (<c:out value="${errorMnemonics}"/>)</p>
<c:if test="${not empty formAction}"><p><a href="<c:out value='${formAction}'/>">OK</a></p></c:if>
