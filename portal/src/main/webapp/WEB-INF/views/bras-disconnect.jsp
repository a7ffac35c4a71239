<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- BRAS disconnect page: the new tariff takes effect once the BRAS session is closed
     (disconnect-bras-session); then the user goes on to siteRedirect. --%>
<p><spring:message code="page.bras.disconnect" text="Your access is being set up. You will be taken on in a moment."/></p>
<p><a id="site-redirect" href="<c:out value='${siteRedirect}'/>"><c:out value="${siteRedirect}"/></a></p>
<script>
    (function () {
        var next = document.getElementById('site-redirect').href;
        var xhr = new XMLHttpRequest();
        xhr.open('POST', 'disconnect-bras-session');
        xhr.onloadend = function () { window.location.href = next; };
        xhr.send();
    })();
</script>
