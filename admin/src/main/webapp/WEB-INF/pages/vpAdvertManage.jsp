<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<section class="advert">
    <c:if test="${not empty warningMsg}"><p class="warning"><c:out value="${warningMsg}"/></p></c:if>
    <c:if test="${not empty platformList}">
        <c:set var="stored" value="${prop['platform.params']}"/>
        <form onsubmit="send(this); return false;">
            <input type="hidden" name="action" value="change_advert_settings">
            <p><label><input type="checkbox" name="enabled" <c:if test="${prop['enabled']}">checked</c:if>>
                <spring:message code="vpadvertmanage.enabled"/></label></p>
            <p><label><spring:message code="vpadvertmanage.platform"/>
                <select name="platform" onchange="showPlatform(this.value)">
                    <option value=""></option>
                    <c:forEach items="${platformList}" var="platform">
                        <option value="${platform}" <c:if test="${platform == prop['platform']}">selected</c:if>><c:out value="${platform.displayName}"/></option>
                    </c:forEach>
                </select>
            </label></p>
            <%-- Only the chosen platform's fieldset is enabled, so only its parameters are sent. --%>
            <c:forEach items="${platformList}" var="platform">
                <fieldset id="platform-${platform}" class="platform" <c:if test="${platform != prop['platform']}">disabled hidden</c:if>>
                    <legend><c:out value="${platform.displayName}"/></legend>
                    <c:forEach items="${platform.parameters}" var="parameter">
                        <p><label><spring:message code="${parameter.displayName}"/>
                            <input name="platform.${parameter.name}" data-type="${parameter.type}"
                                   value="<c:out value="${platform == prop['platform'] ? stored.optString(parameter.name) : ''}"/>">
                        </label></p>
                    </c:forEach>
                </fieldset>
            </c:forEach>
            <c:if test="${useBras}"><p><spring:message code="vpadvertmanage.bras_work_tariff"/>: <c:out value="${workBrasTariff}"/></p></c:if>
            <fieldset>
                <legend><spring:message code="main.connection.volga"/></legend>
                <p><label><input type="checkbox" name="volga.enabled" <c:if test="${prop['volga.enabled']}">checked</c:if>>
                    <spring:message code="vpadvertmanage.volga.enabled"/></label></p>
                <p><label><spring:message code="vpadvertmanage.volga.location"/>
                    <input name="volga.location" value="<c:out value="${prop['volga.location']}"/>"></label></p>
            </fieldset>
            <button type="submit"><spring:message code="common.save"/></button>
            <output id="advert-answer"></output>
        </form>
    </c:if>
</section>
<script>
    function showPlatform(name) {
        document.querySelectorAll('fieldset.platform').forEach(function (fieldset) {
            fieldset.disabled = fieldset.hidden = fieldset.id !== 'platform-' + name;
        });
    }

    function send(form) {
        epcPost(new URLSearchParams(new FormData(form)), epcShow('advert-answer'));
    }
</script>
