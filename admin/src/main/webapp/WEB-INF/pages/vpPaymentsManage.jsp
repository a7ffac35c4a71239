<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="payments">
    <c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
    <c:if test="${not empty prop}">
        <c:set var="gateway" value="${prop['gateway'].name()}"/>
        <form onsubmit="send(this); return false;">
            <input type="hidden" name="action" value="change_portal_payment_settings">
            <p><label><spring:message code="vppaymentsmanage.gateway"/>
                <select name="gateway-select">
                    <option value="${unselectedGatewayName}"><spring:message code="vppaymentsmanage.gateway.none"/></option>
                    <option value="${sberbankGatewayName}" <c:if test="${gateway == sberbankGatewayName}">selected</c:if>><spring:message code="main.connection.payment.sberbank"/></option>
                    <c:if test="${rostelecomGatewayAvailable}">
                        <option value="${rostelecomGatewayName}" <c:if test="${gateway == rostelecomGatewayName}">selected</c:if>><spring:message code="main.connection.payment.rtk"/></option>
                    </c:if>
                </select>
            </label></p>
            <fieldset>
                <legend><spring:message code="main.connection.payment.sberbank"/></legend>
                <p><label><spring:message code="vppaymentsmanage.sberbank.username"/>
                    <input name="sberbank.username" value="<c:out value="${prop['sberbank.username']}"/>"></label></p>
                <p><label><spring:message code="vppaymentsmanage.sberbank.password"/>
                    <input type="password" name="sberbank.password" value="<c:out value="${prop['sberbank.password']}"/>"></label></p>
                <p><label><spring:message code="vppaymentsmanage.sberbank.environment"/>
                    <select name="sberbank.environment">
                        <c:forEach items="${sberbankEnvironments}" var="environment">
                            <option value="${environment.key}" <c:if test="${environment.key == prop['sberbank.environment'].name()}">selected</c:if>><c:out value="${environment.value}"/></option>
                        </c:forEach>
                    </select>
                </label></p>
            </fieldset>
            <c:if test="${rostelecomGatewayAvailable}">
                <fieldset>
                    <legend><spring:message code="main.connection.payment.rtk"/></legend>
                    <p><label><spring:message code="vppaymentsmanage.rostelecom.svc_type_id"/>
                        <input name="rostelecom.svc.type.id" value="<c:out value="${prop['rostelecom.svc.type.id']}"/>"></label></p>
                    <p><label><spring:message code="vppaymentsmanage.rostelecom.svc_num"/>
                        <input name="rostelecom.svc.num" value="<c:out value="${prop['rostelecom.svc.num']}"/>"></label></p>
                    <p><label><spring:message code="vppaymentsmanage.rostelecom.status_timeout"/>
                        <input name="rostelecom.status.timeout" value="${prop['rostelecom.status.timeout']}"></label></p>
                </fieldset>
            </c:if>
            <button type="submit"><spring:message code="common.save"/></button>
            <output id="payment-answer"></output>
        </form>
    </c:if>
</section>
<script>
    function send(form) {
        epcPost(new URLSearchParams(new FormData(form)), epcShow('payment-answer'));
    }
</script>
