<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Sberbank payment: the price of the tariff, the data sharing description and the way to the bank's page. --%>
<h1 class="custom-header">Payment</h1>
<p id="price"><c:out value="${price}"/> RUB</p>
<iframe src="<c:out value='${customContentUrl}'/>"></iframe>
<p><a id="pay" class="primary-button" href="sberbank-payment">Pay</a></p>
<c:if test="${not empty param.ref}"><p><a class="slave-button" href="<c:out value='${param.ref}'/>">Back</a></p></c:if>
