<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="polls" id="polls" data-schedules="${fn:escapeXml(schedules)}" data-languages="${fn:escapeXml(enabledLanguages)}"
         data-all-languages="${fn:escapeXml(allLanguages)}">
    <p><spring:message code="vppollmanage.constraints"/>: <code>${fn:escapeXml(constraints)}</code></p>

    <h3><spring:message code="vppollmanage.linked"/></h3>
    <table id="links"></table>
    <p>
        <select id="link-poll"></select>
        <select id="link-schedule"></select>
        <button type="button" onclick="addLink()"><spring:message code="vppollmanage.link"/></button>
        <button type="button" onclick="saveLinks()"><spring:message code="common.save"/></button>
    </p>

    <h3><spring:message code="vppollmanage.all"/></h3>
    <p>
        <input id="search">
        <label><input type="checkbox" id="all-languages"> <spring:message code="vppollmanage.all_languages"/></label>
        <button type="button" onclick="findPolls()"><spring:message code="vppollmanage.search"/></button>
    </p>
    <table id="all"></table>

    <h3><spring:message code="vppollmanage.editor"/></h3>
    <p><spring:message code="vppollmanage.editor.format"/></p>
    <textarea id="poll" rows="12" cols="80"></textarea>
    <p>
        <label><input type="checkbox" id="reset"> <spring:message code="vppollmanage.reset_statistics"/></label>
        <button type="button" onclick="newPoll()"><spring:message code="vppollmanage.new"/></button>
        <button type="button" onclick="savePoll()"><spring:message code="common.save"/></button>
    </p>

    <h3><spring:message code="vppollmanage.statistics"/></h3>
    <p>
        <spring:message code="vppollmanage.question"/> <input id="question" size="3">
        <spring:message code="vppollmanage.start"/> <input id="start" size="3" value="0">
        <spring:message code="vppollmanage.amount"/> <input id="amount" size="3" value="20">
        <button type="button" onclick="textAnswers()"><spring:message code="vppollmanage.text_answers"/></button>
    </p>
    <p>
        <button type="button" onclick="polly('poll/demo')"><spring:message code="vppollmanage.polly.demo"/></button>
        <button type="button" onclick="polly('poll/img')"><spring:message code="vppollmanage.polly.upload_image"/></button>
    </p>
    <output id="poll-answer"></output>
</section>
<script>
    var data = document.getElementById('polls').dataset;
    var schedules = JSON.parse(data.schedules), languages = JSON.parse(data.languages);
    var allLanguages = JSON.parse(data.allLanguages);
    var links = [], pollId = null;

    function show(answer) {
        document.getElementById('poll-answer').textContent = JSON.stringify(answer);
        return answer;
    }

    function post(fields) {
        return epcPost(new URLSearchParams(fields), show);
    }

    function row(table, cells, buttons) {
        var tr = table.insertRow();
        cells.forEach(function (text) { tr.insertCell().textContent = text; });
        var cell = tr.insertCell();
        Object.keys(buttons).forEach(function (label) {
            var button = document.createElement('button');
            button.type = 'button';
            button.textContent = label;
            button.onclick = buttons[label];
            cell.appendChild(button);
        });
    }

    function showLinks() {
        var table = document.getElementById('links');
        table.innerHTML = '';
        links.forEach(function (link, i) {
            row(table, [link.pollName, link.scheduleName || ''], {'x': function () { links.splice(i, 1); showLinks(); }});
        });
    }

    function addLink() {
        var poll = document.getElementById('link-poll'), schedule = document.getElementById('link-schedule');
        links.push({pollId: +poll.value, pollName: poll.selectedOptions[0].text,
            scheduleId: +schedule.value, scheduleName: schedule.selectedOptions[0].text});
        showLinks();
    }

    function saveLinks() {
        post({action: 'change_polls', command: 'set', polls: JSON.stringify(links)});
    }

    function findPolls() {
        post({action: 'get_polls', mode: 'all', search: document.getElementById('search').value,
            allLanguages: document.getElementById('all-languages').checked}).then(function (answer) {
            var table = document.getElementById('all'), select = document.getElementById('link-poll');
            table.innerHTML = select.innerHTML = '';
            answer.polls.forEach(function (poll) {
                select.add(new Option(poll.name, poll.id));
                row(table, [poll.id, poll.name, poll.domain, allLanguages[poll.language], poll.portals.join(', ')], {
                    '<spring:message code="vppollmanage.button.edit" javaScriptEscape="true"/>': function () { edit(poll.id); },
                    '<spring:message code="vppollmanage.button.delete" javaScriptEscape="true"/>': function () { post({action: 'change_polls', command: 'delete', id: poll.id}).then(findPolls); },
                    '<spring:message code="vppollmanage.button.statistics" javaScriptEscape="true"/>': function () { pollId = poll.id; post({action: 'poll_statistics', command: 'summary', pollId: poll.id}); },
                    '<spring:message code="vppollmanage.button.reset" javaScriptEscape="true"/>': function () { post({action: 'poll_statistics', command: 'reset', pollId: poll.id}); },
                    '<spring:message code="vppollmanage.button.csv" javaScriptEscape="true"/>': function () { location.href = 'poll/stat/csv/' + poll.id; },
                    '<spring:message code="vppollmanage.button.polly" javaScriptEscape="true"/>': function () { polly('poll/' + poll.id + '/statistics'); }
                });
            });
        });
    }

    function edit(id) {
        post({action: 'get_polls', mode: 'content', id: id}).then(function (poll) {
            pollId = id;
            document.getElementById('poll').value = JSON.stringify(poll, null, 2);
        });
    }

    function newPoll() {
        pollId = null;
        document.getElementById('poll').value = JSON.stringify({name: '', domain: '', language: languages[0], greeting: '',
            questions: [{id: 1, type: 'radio', text: '', required: true, custom: false, options: [{id: 1, text: ''}, {id: 2, text: ''}]}]}, null, 2);
    }

    function savePoll() {
        var poll = document.getElementById('poll').value, fields = {action: 'change_polls', poll: poll};
        if (JSON.parse(poll).id) {
            fields.command = 'edit';
            if (document.getElementById('reset').checked) {
                fields.resetStatisticsSpec = JSON.stringify({pollId: JSON.parse(poll).id});
            }
        } else {
            fields.command = 'create';
        }
        post(fields).then(findPolls);
    }

    function textAnswers() {
        post({action: 'poll_statistics', command: 'text_answers', pollId: pollId,
            questionId: document.getElementById('question').value,
            startId: document.getElementById('start').value, amount: document.getElementById('amount').value});
    }

    function polly(path) {
        fetch(path).then(function (response) { return response.json(); }).then(show);
    }

    var scheduleSelect = document.getElementById('link-schedule');
    scheduleSelect.add(new Option('', -1));
    Object.keys(schedules).forEach(function (id) { scheduleSelect.add(new Option(schedules[id], id)); });
    post({action: 'get_polls', mode: 'linked'}).then(function (answer) {
        links = answer.polls.map(function (poll) {
            return {pollId: poll.id, pollName: poll.name, scheduleId: poll.schedule === undefined ? -1 : poll.schedule,
                scheduleName: schedules[poll.schedule]};
        });
        showLinks();
        findPolls();
    });
</script>
