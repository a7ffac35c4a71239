<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Payment error page: why the payment did not go through. --%>
<h1 class="custom-header">Payment failed</h1>
<p id="payment-error"><c:out value="${errorMessage}"/></p>
