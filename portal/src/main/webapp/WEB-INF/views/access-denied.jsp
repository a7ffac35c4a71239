<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Access denied: the portal's access-denied content. --%>
<iframe id="content" src="<c:out value='${accessDeniedHtml}'/>"></iframe>
