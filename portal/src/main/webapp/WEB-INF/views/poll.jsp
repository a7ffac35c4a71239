<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Poll page: the questions of the poll in pollJson. The answers are posted to poll-submit as the
     JSON array "result" ({questionId, optionId | optionIds, text}); in the demo mode (the admin's
     preview) nothing is sent. --%>
<c:if test="${pollRetry}"><p id="poll-retry"><spring:message code="page.poll.retry" text="The poll has changed, please answer it again."/></p></c:if>
<form id="poll" method="post" action="poll-submit" data-poll="<c:out value='${pollJson}'/>" data-demo="${pollDemoMode == true}">
    <p id="greeting"></p>
    <div id="questions"></div>
    <input type="hidden" name="result">
    <button type="submit" class="primary-button"><spring:message code="page.poll.submit" text="Send"/></button>
</form>
<script>
    (function () {
        var form = document.getElementById('poll');
        var poll = JSON.parse(form.getAttribute('data-poll'));
        var box = document.getElementById('questions');
        document.getElementById('greeting').textContent = poll.greeting || '';

        function add(parent, tag, props) {
            var element = document.createElement(tag);
            for (var key in props) { element[key] = props[key]; }
            parent.appendChild(element);
            return element;
        }

        poll.questions.forEach(function (q) {
            var field = add(box, 'fieldset', {id: 'question-' + q.id});
            add(field, 'legend', {textContent: q.text + (q.required ? ' *' : '')});
            var name = 'q' + q.id;
            if (q.type === 'text') {
                add(field, 'input', {type: 'text', name: name + '-text', maxLength: 255});
            } else if (q.type === 'select' || q.type === 'rate') {
                var select = add(field, 'select', {name: name});
                add(select, 'option', {value: '', textContent: ''});
                if (q.type === 'select') {
                    q.options.forEach(function (o) { add(select, 'option', {value: o.id, textContent: o.text}); });
                } else {
                    for (var v = q.options[0].value; v <= q.options[1].value; v++) {
                        add(select, 'option', {value: v, textContent: v});
                    }
                }
            } else {
                var multiple = q.type === 'check' || q.type === 'image_check';
                q.options.forEach(function (o) {
                    var label = add(field, 'label', {});
                    add(label, 'input', {type: multiple ? 'checkbox' : 'radio', name: name, value: o.id});
                    if (o.resourceId !== undefined) {
                        add(label, 'img', {src: 'download/' + o.resourceId, alt: ''});
                    } else {
                        add(label, 'span', {textContent: o.text});
                    }
                });
                if (q.custom) {
                    add(field, 'input', {type: 'text', name: name + '-text', maxLength: 255});
                }
            }
        });

        form.addEventListener('submit', function (event) {
            if (form.getAttribute('data-demo') === 'true') {
                event.preventDefault();
                return;
            }
            var result = poll.questions.map(function (q) {
                var answer = {questionId: q.id};
                var chosen = [];
                Array.prototype.forEach.call(form.querySelectorAll('[name="q' + q.id + '"]'), function (input) {
                    if (input.value !== '' && (input.tagName === 'SELECT' || input.checked)) {
                        chosen.push(Number(input.value));
                    }
                });
                if (q.type === 'check' || q.type === 'image_check') {
                    answer.optionIds = chosen;
                } else if (chosen.length) {
                    answer.optionId = chosen[0];
                }
                var text = form.querySelector('[name="q' + q.id + '-text"]');
                if (text && text.value) {
                    answer.text = text.value;
                }
                return answer;
            });
            form.elements.result.value = JSON.stringify(result);
        });
    })();
</script>
