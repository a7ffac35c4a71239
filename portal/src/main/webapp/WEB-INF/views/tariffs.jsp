<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Tariffs page: the tariffs the user may take (code to label); each link applies one (use-tariff). --%>
<h1 class="custom-header"><spring:message code="page.tariffs.title" text="Choose a tariff"/></h1>
<c:if test="${not empty param.hint}"><p id="hint"><c:out value="${param.hint}"/></p></c:if>
<ul id="tariffs">
    <c:forEach items="${tariffs}" var="tariff">
        <li><a id="tariff-<c:out value='${tariff.key}'/>" href="<c:url value='use-tariff'><c:param name='tariff_code' value='${tariff.key}'/></c:url>"
            <c:if test="${tariff.key eq currentTariffCode}">class="current"</c:if>><c:out value="${tariff.value}"/></a></li>
    </c:forEach>
</ul>
<c:if test="${helpEnabled}"><p><a id="help" href="help"><spring:message code="page.tariffs.help" text="Help"/></a></p></c:if>
<p><c:out value="${siteDescr}"/></p>
