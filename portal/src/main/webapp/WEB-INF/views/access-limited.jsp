<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Access limited (SSID locked or deactivated): the portal's access-limited content. --%>
<iframe id="content" src="<c:out value='${accessLimitedHtml}'/>"></iframe>
