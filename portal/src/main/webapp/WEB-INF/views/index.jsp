<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Start page: the login methods the portal has on. --%>
<h1><c:out value="${siteTitle}"/></h1>
<ul id="login-methods">
    <c:if test="${authEnabled}"><li id="login">login</li></c:if>
    <c:if test="${pmsAuthEnabled}"><li id="pmsLogin">pmsLogin</li></c:if>
    <c:if test="${regEnabled}"><li id="registration">registration</li></c:if>
    <c:if test="${outboundSms}"><li id="outboundSms">outboundSms</li></c:if>
    <c:if test="${outboundCall}"><li id="outboundCall">outboundCall</li></c:if>
    <c:if test="${inboundSms}"><li id="inboundSms">inboundSms</li></c:if>
    <c:if test="${inboundCall}"><li id="inboundCall">inboundCall</li></c:if>
    <c:if test="${outboundEmail}"><li id="outboundEmail">outboundEmail</li></c:if>
    <c:if test="${smsDemoMode}"><li id="smsDemoMode">smsDemoMode</li></c:if>
    <c:if test="${mobileId}"><li id="mobileId">mobileId</li></c:if>
    <c:if test="${fanIdAuthEnabled}"><li id="fanIdAuth">fanIdAuth</li></c:if>
    <c:if test="${esiaLogin}"><li id="esiaLogin">esiaLogin</li></c:if>
    <c:if test="${alfaIdLogin}"><li id="alfaIdLogin">alfaIdLogin</li></c:if>
    <c:if test="${sberIdLogin}"><li id="sberIdLogin">sberIdLogin</li></c:if>
</ul>
<p><c:out value="${siteDescr}"/></p>
