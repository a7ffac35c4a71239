<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The BRAS session was closed (disconnect-bras-session). --%>
<p id="disconnected"><spring:message code="page.bras.session.disconnected" text="Your session has been closed"/></p>
