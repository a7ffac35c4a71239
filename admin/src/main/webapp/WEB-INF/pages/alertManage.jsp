<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_alert_settings">
    <p><label><input type="checkbox" name="sms.send" ${alert['sms.send'] ? 'checked' : ''} ${useTemplatedSms ? 'disabled' : ''}> <spring:message code="alertmanage.send_sms"/></label>
        <c:if test="${useTemplatedSms}"><spring:message code="alertmanage.templated_sms"/></c:if></p>
    <p><label><input type="checkbox" name="email.send" ${alert['email.send'] ? 'checked' : ''}> <spring:message code="alertmanage.send_email"/></label></p>
    <p><label><spring:message code="alertmanage.subject"/> <input name="email.subject" value="<c:out value="${alert['email.subject']}"/>"></label></p>
    <p><label><spring:message code="alertmanage.body"/> <textarea name="email.body"><c:out value="${alert['email.body']}"/></textarea></label></p>
    <p><label><spring:message code="alertmanage.repeat_period"/> <input name="repeat.period.min" value="${alert['repeat.period.min'].seconds}"></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<h3><spring:message code="alertmanage.destinations"/></h3>
<ol id="destinations"></ol>
<form id="destination">
    <p><label><spring:message code="alertmanage.destination"/> <input name="item" size="80"
            placeholder='{"type":"email","address":"..."} {"type":"sms","phone":"..."} {"type":"snmp","host":"...","port":162,"community":"...","pduType":"trap"}'></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
<script>
    <%-- The list of destinations: an item's number is its id for editing (a JSON "id" in the item) and removing. --%>
    function showDestinations() {
        postAction('get_alert_destinations', new FormData()).then(function (text) {
            var list = document.getElementById('destinations');
            list.textContent = '';
            (JSON.parse(text).items || []).forEach(function (item, index) {
                var entry = document.createElement('li');
                var remove = document.createElement('button');
                entry.textContent = JSON.stringify(item) + ' ';
                remove.textContent = '<spring:message code="alertmanage.remove" javaScriptEscape="true"/>';
                remove.onclick = function () {
                    var data = new FormData();
                    data.set('id', index + 1);
                    postAction('remove_alert_destination', data).then(showDestinations);
                };
                entry.appendChild(remove);
                list.appendChild(entry);
            });
        });
    }
    document.getElementById('destination').addEventListener('submit', function (event) {
        event.preventDefault();
        postAction('save_alert_destination', new FormData(event.target)).then(function (text) {
            event.target.querySelector('output').textContent = text;
            showDestinations();
        });
    });
    showDestinations();
</script>
