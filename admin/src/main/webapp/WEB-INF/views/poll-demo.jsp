<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Preview of a poll the constructor edits (/ep-demo/poll-demo with pollJson): the portal's poll
     page, in its demo mode. --%>
<jsp:include page="poll.jsp"/>
