<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Rules of the Rostelecom payment, a page of the portal's resources. --%>
<iframe src="<c:out value='${customContentUrl}'/>"></iframe>
