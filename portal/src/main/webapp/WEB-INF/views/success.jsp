<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Success page: the portal's final promo banner (promo.jspf), its success content and the button
     that goes on: "authorize" after a tariff (action=authorize), else the final redirect; the
     button is clicked by itself if the portal says so. The bottom banner leads to the portal's
     redirect address of that banner. --%>
<c:set var="next" value="${param.action eq 'success-redirect' ? 'success-redirect' : 'authorize'}"/>
<c:set var="bottomBannerHref" value="success-redirect?source=bottom_banner" scope="request"/>
<%@ include file="promo.jspf" %>
<c:if test="${not empty successHtml}">
    <iframe id="success-content" src="<c:out value='${successHtml}'/>"></iframe>
</c:if>
<p><a id="next" href="${next}" class="primary-button"><spring:message code="page.success.next" text="Go online"/></a></p>
<p><c:out value="${siteDescr}"/></p>
<script>
    (function () {
        function go() { window.location.href = document.getElementById('next').href; }
        if (${autoClickSuccessEnabled == true}) { setTimeout(go, ${autoClickSuccessTimeout} * 1000); }
    })();
</script>
