<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Custom page of the portal's scenario, named in its redirect pages. --%>
<c:if test="${not empty redirectPageHtml}"><iframe id="content" src="<c:out value='${redirectPageHtml}'/>"></iframe></c:if>
