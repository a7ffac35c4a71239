<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Success page: the portal's success content and the button that goes on: "authorize" after a
     tariff (action=authorize), else the final redirect. The promo image, if the portal has one, is
     shown for promoImageTimeout seconds and reported watched (promo-watched), so that the guest's
     next visit shows the next banner of its carousel; the button is clicked by itself if the portal
     says so. --%>
<c:set var="next" value="${param.action eq 'success-redirect' ? 'success-redirect' : 'authorize'}"/>
<c:set var="promoUrl" value="${empty promoImage ? '' : promoImage.optString('url')}"/>
<c:if test="${needPromo and not empty promoUrl}">
    <div id="promo" data-carousel-id="<c:out value="${promoImage.optInt('carouselId')}"/>">
        <a <c:if test="${promoRedirectEnabled}">href="success-redirect?source=promo_banner"</c:if>><img src="<c:out value='${promoUrl}'/>" alt=""></a>
    </div>
</c:if>
<c:if test="${not empty successHtml}">
    <iframe id="success-content" src="<c:out value='${successHtml}'/>"></iframe>
</c:if>
<p><a id="next" href="${next}"><spring:message code="page.success.next" text="Go online"/></a></p>
<p><c:out value="${siteDescr}"/></p>
<script>
    (function () {
        var promo = document.getElementById('promo');
        function go() { window.location.href = document.getElementById('next').href; }
        if (promo) {
            fetch('promo-watched?carouselId=' + promo.dataset.carouselId, {method: 'POST'});
            setTimeout(function () {
                promo.parentNode.removeChild(promo);
                if (${autoClickAfterPromoCloseEnabled == true}) { go(); }
            }, ${promoImageTimeout} * 1000);
        }
        if (${autoClickSuccessEnabled == true}) { setTimeout(go, ${autoClickSuccessTimeout} * 1000); }
    })();
</script>
