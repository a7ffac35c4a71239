<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Rostelecom payment: the price, the payment rules and the payment posted to the gateway's page. --%>
<h1 class="custom-header">Payment</h1>
<p id="price"><c:out value="${price}"/> RUB</p>
<p><a href="rtk-payment-rules">Payment rules</a></p>
<form id="payment" method="post" action="<c:out value='${formAction}'/>">
    <input type="hidden" name="formParam" value="<c:out value='${formParam}'/>">
    <button type="submit" class="primary-button">Pay</button>
</form>
<c:if test="${not empty param.ref}"><p><a class="slave-button" href="<c:out value='${param.ref}'/>">Back</a></p></c:if>
