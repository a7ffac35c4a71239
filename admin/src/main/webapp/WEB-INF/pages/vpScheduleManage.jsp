<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="schedules">
    <p><label><spring:message code="vpschedulemanage.schedule"/>
        <select id="schedule-ids" onchange="load(this.value)"></select></label>
        <button type="button" onclick="edit(-1, '', {})"><spring:message code="vpschedulemanage.new"/></button>
    </p>
    <form id="schedule" onsubmit="save(); return false;">
        <input type="hidden" name="id" value="-1">
        <p><label><spring:message code="vpschedulemanage.name"/> <input name="name" maxlength="100"></label></p>
        <p><label><spring:message code="vpschedulemanage.spans"/><br>
            <textarea name="data" rows="8" cols="60">{}</textarea></label></p>
        <button type="submit"><spring:message code="common.save"/></button>
        <button type="button" onclick="remove()"><spring:message code="common.delete"/></button>
    </form>
    <output id="schedule-answer"></output>
</section>
<script>
    var form = document.getElementById('schedule').elements;

    function post(fields) {
        fields.action = 'schedule';
        return epcPost(new URLSearchParams(fields), epcShow('schedule-answer'));
    }

    function list(selected) {
        post({command: 'get_ids'}).then(function (answer) {
            var select = document.getElementById('schedule-ids');
            select.innerHTML = '<option value="-1"></option>';
            answer.data.forEach(function (schedule) { select.add(new Option(schedule.name, schedule.id)); });
            select.value = selected;
        });
    }

    function edit(id, name, spans) {
        form.namedItem('id').value = id;
        form.namedItem('name').value = name;
        form.namedItem('data').value = JSON.stringify(spans);
    }

    // Shows the schedule and makes it the one the appearance section edits (scheduler-id-set).
    function load(id) {
        fetch('scheduler-id-set', {method: 'POST', body: new URLSearchParams({
            schedulerId: id, '${_csrf.parameterName}': '${_csrf.token}'})});
        if (id > -1) {
            post({command: 'get', id: id}).then(function (answer) { edit(answer.id, answer.name, answer.spans); });
        }
    }

    function save() {
        post({command: 'set', id: form.namedItem('id').value, name: form.namedItem('name').value, data: form.namedItem('data').value})
            .then(function (answer) { if (answer.success) { form.namedItem('id').value = answer.data.id; list(answer.data.id); } });
    }

    function remove() {
        post({command: 'remove', id: form.namedItem('id').value})
            .then(function (answer) { if (answer.success) { edit(-1, '', {}); list(-1); } });
    }

    list(-1);
</script>
