<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/isy/nav.jspf" %>
</body>
</html>
