<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Back from the Rostelecom gateway: asks for the payment's status until it is known or the timeout passes. --%>
<h1 class="custom-header">Payment</h1>
<p id="status">Waiting for the payment…</p>
<script>
    (function () {
        var srcPayId = '<c:out value="${srcPayId}"/>';
        var until = Date.now() + ${empty rostelecomGetStatusTimeout ? 60 : rostelecomGetStatusTimeout} * 1000;
        var status = document.getElementById('status');
        function poll() {
            var xhr = new XMLHttpRequest();
            xhr.open('GET', 'rtk-status?srcPayId=' + encodeURIComponent(srcPayId));
            xhr.onload = function () {
                var reply = xhr.status === 200 ? JSON.parse(xhr.responseText) : {status: 'waiting'};
                if (reply.status === 'success') {
                    window.location = 'success?action=' + (reply.action || 'authorize');
                } else if (reply.status === 'fail') {
                    status.textContent = 'The payment failed.';
                } else if (Date.now() < until) {
                    setTimeout(poll, 3000);
                } else {
                    status.textContent = 'No answer about the payment.';
                }
            };
            xhr.send();
        }
        poll();
    })();
</script>
