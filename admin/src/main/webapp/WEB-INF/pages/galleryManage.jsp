<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="gallery" id="gallery" data-offset="${userTimeOffset}" data-portal="<c:out value="${portal.name}"/>"
         data-csrf-header="${_csrf.headerName}" data-csrf="${_csrf.token}">
    <c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
    <p id="constraints"></p>
    <form id="search">
        <label><spring:message code="gallery.search"/> <input name="search"></label>
        <button type="submit"><spring:message code="gallery.show"/></button>
    </form>
    <table>
        <thead><tr><th></th><th>id</th><th><spring:message code="gallery.preview"/></th>
            <th><spring:message code="gallery.filename"/></th><th><spring:message code="gallery.type"/></th>
            <th><spring:message code="gallery.created"/></th><th><spring:message code="gallery.domain"/></th>
            <th><spring:message code="gallery.description"/></th><th><spring:message code="gallery.usages"/></th></tr></thead>
        <tbody id="resources"></tbody>
    </table>
    <c:if test="${writeAllowed}">
        <p><button type="button" id="remove"><spring:message code="gallery.remove"/></button></p>
        <h3><spring:message code="gallery.upload"/></h3>
        <form id="upload">
            <p><label><spring:message code="gallery.file"/> <input type="file" name="file"></label></p>
            <p><label><spring:message code="gallery.filename"/> <input name="filename"></label></p>
            <p><label><spring:message code="gallery.domain"/> <input name="scope"></label></p>
            <p><label><spring:message code="gallery.description"/> <input name="description"></label></p>
            <p><label><spring:message code="gallery.replace_id"/> <input name="id"></label></p>
            <p><button type="submit"><spring:message code="gallery.upload"/></button></p>
        </form>
        <h3><spring:message code="gallery.preview"/></h3>
        <form id="preview">
            <p><label>id <input name="id"></label> <label><spring:message code="gallery.file"/> <input type="file" name="file"></label>
                <button type="submit"><spring:message code="gallery.upload"/></button></p>
        </form>
    </c:if>
    <h3><spring:message code="gallery.slots"/> <c:out value="${portal.name}"/></h3>
    <form id="bind">
        <p><label><spring:message code="gallery.link"/> <input name="link"></label>
            <label><spring:message code="gallery.language"/> <input name="lang" value="all"></label>
            <label>id <input name="ids"></label>
            <label><spring:message code="gallery.schedule"/> <input name="schedule_id"></label>
            <button type="submit" value="set"><spring:message code="gallery.bind"/></button>
            <button type="submit" value="unset"><spring:message code="gallery.unbind"/></button></p>
    </form>
    <h3><spring:message code="gallery.pages"/></h3>
    <form id="text">
        <p><label><spring:message code="gallery.link"/> <input name="alias" value="custom-css"></label>
            <label><spring:message code="gallery.language"/> <input name="lang" value="all"></label>
            <label><spring:message code="gallery.filename"/> <input name="file" value="custom.css"></label>
            <label><spring:message code="gallery.domain"/> <input name="domain"></label>
            <label><spring:message code="gallery.page_index"/> <input name="index"></label></p>
        <p><textarea name="textData" rows="8" cols="80"></textarea></p>
        <p><button type="submit"><spring:message code="gallery.save"/></button></p>
    </form>
    <pre id="answer"></pre>
</section>
<script>
(function () {
    var gallery = document.getElementById('gallery');
    var headers = {};
    headers[gallery.dataset.csrfHeader] = gallery.dataset.csrf;
    var answer = document.getElementById('answer');

    function call(url, body) {
        return fetch(url, {method: 'POST', headers: headers, body: body, credentials: 'same-origin'})
            .then(function (response) { return response.text(); });
    }

    function show(text) {
        answer.textContent = text;
        load();
    }

    function on(id, handler) {
        var form = document.getElementById(id);
        if (form) form.addEventListener('submit', function (event) {
            event.preventDefault();
            handler(form, event.submitter);
        });
    }

    function load() {
        var search = document.getElementById('search').search.value;
        call('async', new URLSearchParams({action: 'load_resources_meta', 'type-pattern': '*/*', search: search,
                limit: 1000, usages: true})).then(function (text) {
            var tbody = document.getElementById('resources');
            tbody.innerHTML = '';
            (JSON.parse(text).resources || []).forEach(function (r) {
                var row = tbody.insertRow();
                var box = row.insertCell();
                if (r.canEdit) box.innerHTML = '<input type="checkbox" value="' + r.id + '">';
                row.insertCell().textContent = r.id;
                row.insertCell().innerHTML = '<img width="80" src="download/shared/preview/' + r.id + '">';
                row.insertCell().textContent = r.filename;
                row.insertCell().textContent = r.mimeType + ' ' + JSON.stringify(r.metaData);
                row.insertCell().textContent = new Date((r.created + Number(gallery.dataset.offset)) * 1000)
                        .toISOString().replace('T', ' ').substring(0, 19);
                row.insertCell().textContent = r.scope;
                row.insertCell().textContent = r.description;
                row.insertCell().textContent = JSON.stringify(r.usages);
            });
        });
    }

    // Width, height and (video) length in seconds, as the server checks them against its limits.
    function metadata(file) {
        return new Promise(function (resolve) {
            var url = URL.createObjectURL(file);
            if (file.type.indexOf('image/') === 0) {
                var image = new Image();
                image.onload = function () { resolve({width: image.naturalWidth, height: image.naturalHeight}); };
                image.onerror = function () { resolve({}); };
                image.src = url;
            } else if (file.type.indexOf('video/') === 0) {
                var video = document.createElement('video');
                video.preload = 'metadata';
                video.onloadedmetadata = function () {
                    resolve({width: video.videoWidth, height: video.videoHeight, length: Math.ceil(video.duration)});
                };
                video.onerror = function () { resolve({}); };
                video.src = url;
            } else {
                resolve({});
            }
        });
    }

    call('async', new URLSearchParams({action: 'get_properties', option: 'file_upload_constraints'}))
        .then(function (text) { document.getElementById('constraints').textContent = text; });
    on('search', load);

    var remove = document.getElementById('remove');
    if (remove) remove.addEventListener('click', function () {
        var ids = Array.prototype.map.call(document.querySelectorAll('#resources input:checked'),
                function (box) { return Number(box.value); });
        call('remove/', JSON.stringify({items: ids})).then(show);
    });

    on('upload', function (form) {
        var file = form.file.files[0];
        var data = new FormData();
        if (file) data.append('file', file);
        data.append('filename', encodeURIComponent(form.filename.value || (file ? file.name : '')));
        data.append('scope', form.scope.value);
        data.append('description', encodeURIComponent(form.description.value));
        if (form.id.value) data.append('id', form.id.value);
        (file ? metadata(file) : Promise.resolve({})).then(function (meta) {
            data.append('metadata', JSON.stringify(meta));
            return call(form.id.value ? 'update/file' : 'upload/file', data);
        }).then(show);
    });

    on('preview', function (form) {
        var data = new FormData();
        data.append('id', form.id.value);
        data.append('file', form.file.files[0]);
        call('upload/preview', data).then(show);
    });

    on('bind', function (form, button) {
        var path = [encodeURIComponent(gallery.dataset.portal), form.lang.value, form.link.value].join('/');
        var data = new URLSearchParams();
        if (form.schedule_id.value) data.append('schedule_id', form.schedule_id.value);
        if (button.value === 'set') {
            var ids = form.ids.value.split(',').filter(Boolean).map(Number);
            data.append('data', JSON.stringify(ids));
            data.append('params', JSON.stringify(ids.map(function (id) { var p = {}; p[id] = {}; return p; })));
        }
        call(button.value + '/resource/' + path, data).then(show);
    });

    on('text', function (form) {
        var path = [encodeURIComponent(gallery.dataset.portal), form.lang.value, form.alias.value].join('/');
        call('upload/text/' + path, new URLSearchParams(new FormData(form))).then(show);
    });

    load();
})();
</script>
