<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="tariffs">
    <c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
    <select id="predicate-template" hidden>
        <option value=""></option>
        <c:forEach items="${predicates}" var="predicate"><option><c:out value="${predicate}"/></option></c:forEach>
    </select>
    <form method="post" action="admin">
        <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
        <input type="hidden" name="action" value="change_tariffs">
        <table id="tariffs">
            <tr>
                <th><spring:message code="vptariffsmanage.linked"/></th>
                <th><spring:message code="vptariffsmanage.code"/></th>
                <th><spring:message code="vptariffsmanage.name"/></th>
                <th><spring:message code="vptariffsmanage.domain"/></th>
                <th><spring:message code="vptariffsmanage.type"/></th>
                <th><spring:message code="vptariffsmanage.paid"/></th>
                <th><spring:message code="vptariffsmanage.title"/></th>
                <th><spring:message code="vptariffsmanage.priority"/></th>
                <th><spring:message code="vptariffsmanage.predicate"/></th>
            </tr>
            <c:forEach items="${tariffs}" var="tariff">
                <c:set var="code" value="${fn:escapeXml(tariff.code)}"/>
                <tr>
                    <td><input type="checkbox" name="${code}" <c:if test="${tariff.linked}">checked</c:if>></td>
                    <td>${code}</td>
                    <td><c:out value="${tariff.name}"/></td>
                    <td><c:out value="${tariff.domain}"/></td>
                    <td><c:out value="${tariff.type}"/></td>
                    <td>${tariff.paid}</td>
                    <td><input name="${code}_title" value="<c:out value="${empty tariff.label ? tariff.descr : tariff.label}"/>"></td>
                    <td><input name="${code}_priority" value="${empty tariff.link ? 0 : tariff.link.priority}" size="3"></td>
                    <td>
                        <select name="${code}_predicate">
                            <option value=""></option>
                            <c:forEach items="${predicates}" var="predicate">
                                <option <c:if test="${predicate == tariff.link.predicate}">selected</c:if>><c:out value="${predicate}"/></option>
                            </c:forEach>
                        </select>
                    </td>
                </tr>
            </c:forEach>
        </table>
        <button type="button" onclick="loadTariffs()"><spring:message code="vptariffsmanage.available"/></button>
        <button type="submit"><spring:message code="common.save"/></button>
    </form>
    <c:if test="${useBras}">
        <h3><spring:message code="vptariffsmanage.bras"/></h3>
        <form onsubmit="send(this, 'bras-answer'); return false;">
            <input type="hidden" name="action" value="change_bras_tariff_settings">
            <label><spring:message code="vptariffsmanage.bras.advert"/>
                <select name="adv-bras-tariff">
                    <option value=""></option>
                    <c:forEach items="${tariffsBras}" var="tariff">
                        <option value="<c:out value="${tariff.code}"/>" <c:if test="${tariff.code == advBrasTariff}">selected</c:if>><c:out value="${tariff.name}"/></option>
                    </c:forEach>
                </select>
            </label>
            <label><spring:message code="vptariffsmanage.bras.work"/>
                <select name="work-bras-tariff">
                    <option value=""></option>
                    <c:forEach items="${tariffsBras}" var="tariff">
                        <option value="<c:out value="${tariff.code}"/>" <c:if test="${tariff.code == workBrasTariff}">selected</c:if>><c:out value="${tariff.name}"/></option>
                    </c:forEach>
                </select>
            </label>
            <c:if test="${!advertEnabled}"><p><spring:message code="vptariffsmanage.bras.advert_off"/></p></c:if>
            <button type="submit"><spring:message code="common.save"/></button>
            <output id="bras-answer"></output>
        </form>
    </c:if>
</section>
<script>
    function send(form, out) {
        epcPost(new URLSearchParams(new FormData(form)), epcShow(out));
    }

    // Adds the tariffs that are not linked yet (action tariff_list) and not shown to the form, unchecked.
    function loadTariffs() {
        epcPost(new URLSearchParams({action: 'tariff_list'})).then(function (answer) {
            var table = document.getElementById('tariffs');
            answer.tariffs.forEach(function (tariff) {
                if (document.getElementsByName(tariff.code).length) {
                    return;
                }
                var row = table.insertRow();
                var cells = [tariff.code, tariff.name, tariff.domain, tariff.type, String(tariff.paid)];
                var check = document.createElement('input');
                check.type = 'checkbox';
                check.name = tariff.code;
                row.insertCell().appendChild(check);
                cells.forEach(function (text) { row.insertCell().textContent = text; });
                [['_title', tariff.label], ['_priority', tariff.priority]].forEach(function (field) {
                    var input = document.createElement('input');
                    input.name = tariff.code + field[0];
                    input.value = field[1];
                    row.insertCell().appendChild(input);
                });
                var predicate = document.getElementById('predicate-template').cloneNode(true);
                predicate.removeAttribute('id');
                predicate.hidden = false;
                predicate.name = tariff.code + '_predicate';
                predicate.value = tariff.predicate;
                row.insertCell().appendChild(predicate);
            });
        });
    }
</script>
