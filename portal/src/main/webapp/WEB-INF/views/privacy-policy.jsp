<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Privacy policy: a page of the portal's resources. --%>
<iframe id="content" src="<c:out value='${customContentUrl}'/>"></iframe>
