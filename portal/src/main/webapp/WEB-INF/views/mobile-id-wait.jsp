<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Mobile ID wait page: polls the state of the Mobile ID request, asks for the SMS code when it is
     needed, and follows the redirect the answers give (with their hint). --%>
<h1 class="custom-header"><spring:message code="page.mobile.id.wait.title"/></h1>
<p id="hint"></p>
<form id="sms-form" hidden>
    <label><spring:message code="page.mobile.id.wait.code"/> <input name="code" class="custom-input" autocomplete="one-time-code"></label>
    <button type="submit" class="primary-button">OK</button>
</form>
<p><button id="retry" type="button" class="slave-button"><spring:message code="page.mobile.id.wait.retry"/></button></p>
<script>
(function () {
    var base = '<c:out value="${pageContext.request.contextPath}"/>/';
    var hint = document.getElementById('hint');
    var form = document.getElementById('sms-form');
    var timers = <c:out value="${not disableTimers}"/>;

    function get(path, then) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', base + path);
        xhr.onload = function () { then(JSON.parse(xhr.responseText)); };
        xhr.send();
    }

    function show(json) {
        hint.textContent = json.hint || '';
        if (json.redirectUrl) {
            location.href = base + json.redirectUrl + (json.hint ? '?hint=' + encodeURIComponent(json.hint) : '');
            return true;
        }
        return false;
    }

    function poll() {
        get('mobileid/check/status', function (json) {
            form.hidden = json.mobileIdStatus !== 'otp_started';
            if (!show(json) && timers) {
                setTimeout(poll, 3000);
            }
        });
    }

    form.onsubmit = function (event) {
        event.preventDefault();
        get('mobileid/check/sms?code=' + encodeURIComponent(form.code.value), show);
    };
    document.getElementById('retry').onclick = function () {
        get('mobileid/mac/auth', show);
    };
    poll();
})();
</script>
