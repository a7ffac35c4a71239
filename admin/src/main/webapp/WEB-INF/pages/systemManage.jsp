<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<form data-action="change_epadmin_settings">
    <p><label><spring:message code="systemmanage.title"/> <input name="title" value="<c:out value="${system['title']}"/>"></label></p>
    <p><label><spring:message code="systemmanage.session_timeout"/> <input name="session.timeout" value="${system['session.timeout'].toMinutes()}"></label></p>
    <input type="hidden" name="favicon.id" value="${faviconId}">
    <p><label><spring:message code="systemmanage.portal_host"/> <input name="portal.host" value="<c:out value="${system['portal.host']}"/>"></label></p>
    <p><label><spring:message code="systemmanage.portal_port"/> <input name="portal.port" value="${system['portal.port']}"></label></p>
    <p><label><spring:message code="systemmanage.resource_size" arguments="${maxFileSize}"/> <input name="resource.size.max" value="${system['resource.size.max']}"></label></p>
    <p><label><spring:message code="systemmanage.image_resolution"/> <select name="image.resolution.max">
        <c:forEach items="${allowedResolutions}" var="resolution">
            <option value="${resolution}p" ${resolution == system['image.resolution.max'] ? 'selected' : ''}>${resolution}p</option>
        </c:forEach>
    </select></label></p>
    <p><label><spring:message code="systemmanage.video_duration" arguments="${maxVideoDuration}"/> <input name="video.duration.max" value="${system['video.duration.max']}"></label></p>
    <p><label><spring:message code="systemmanage.video_size" arguments="${maxVideoSize}"/> <input name="video.size.max" value="${system['video.size.max']}"></label></p>
    <p><label><input type="checkbox" name="change.user.agreement.allowed" ${system['change.user.agreement.allowed'] ? 'checked' : ''}> <spring:message code="systemmanage.change_user_agreement"/></label></p>
    <p><button type="submit"><spring:message code="settings.save"/></button> <output></output></p>
</form>
<%@ include file="asyncForm.jspf" %>
