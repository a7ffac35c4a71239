<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Answer to a device's captive-network probe. --%>
<p id="captive-stub"><spring:message code="page.captive.stub" text="Sign in to the Wi-Fi network"/></p>
