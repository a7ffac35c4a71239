<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Shown when the browser sent no cookies back to the portal. --%>
<h1 class="custom-header"><spring:message code="page.cookie.disabled" text="Cookies are disabled in your browser"/></h1>
<p><spring:message code="page.cookie.disabled.hint" text="Turn cookies on and open the portal again."/></p>
<p><a href="index"><spring:message code="page.cookie.disabled.retry" text="Try again"/></a></p>
