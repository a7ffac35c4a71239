<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Last step of a Cisco WLC guest: the login form of the controller's web authentication, posted
     to its switch_url at once. --%>
<form id="cisco-login" method="post" action="<c:out value='${switch_url}'/>">
    <input type="hidden" name="buttonClicked" value="<c:out value='${buttonClicked}'/>">
    <input type="hidden" name="redirect_url" value="<c:out value='${redirectUrl}'/>">
    <input type="hidden" name="username" value="<c:out value='${login}'/>">
    <input type="hidden" name="password" value="<c:out value='${password}'/>">
    <noscript><p><c:out value="${hint}"/></p></noscript>
    <button type="submit" class="primary-button">OK</button>
</form>
<script>document.getElementById('cisco-login').submit();</script>
