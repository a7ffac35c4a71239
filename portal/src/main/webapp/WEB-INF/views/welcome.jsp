<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Welcome page of a returning user: who is signed in, the portal's welcome content, and the choice
     to go on (welcome-accept) or to sign in as someone else (welcome-reject), under the hint
     the page was sent with (that of a refused sign-in). --%>
<h1 id="client" class="custom-header"><c:out value="${clientName}"/> <c:out value="${clientLogin}"/></h1>
<c:if test="${not empty param.hint}"><p id="hint"><c:out value="${param.hint}"/></p></c:if>
<c:if test="${not empty welcomeHtml}">
    <iframe id="welcome-content" src="<c:out value='${welcomeHtml}'/>"></iframe>
</c:if>
<p>
    <a id="accept" class="primary-button" href="welcome-accept"><spring:message code="page.welcome.accept" text="Continue"/></a>
    <a id="reject" class="slave-button" href="welcome-reject"><spring:message code="page.welcome.reject" text="Not me"/></a>
</p>
<p><c:out value="${siteDescr}"/></p>
