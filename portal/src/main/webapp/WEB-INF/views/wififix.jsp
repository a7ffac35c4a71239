<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- WifiFix advert platform: the client's data posted to the platform at once. --%>
<form id="wififix" method="post" action="<c:out value='${formAction}'/>">
    <input type="hidden" name="clientMac" value="<c:out value='${clientMac}'/>">
    <input type="hidden" name="clientMacEsc" value="<c:out value='${clientMacEsc}'/>">
    <input type="hidden" name="nasMac" value="<c:out value='${nasMac}'/>">
    <input type="hidden" name="clientIp" value="<c:out value='${clientIp}'/>">
    <input type="hidden" name="clientLogin" value="<c:out value='${clientLogin}'/>">
    <input type="hidden" name="linkOrig" value="<c:out value='${linkOrig}'/>">
    <input type="hidden" name="linkLoginOnly" value="<c:out value='${linkLoginOnly}'/>">
    <input type="hidden" name="linkLogin" value="<c:out value='${linkLogin}'/>">
    <noscript><button type="submit" class="primary-button">Continue</button></noscript>
</form>
<script>document.getElementById('wififix').submit();</script>
