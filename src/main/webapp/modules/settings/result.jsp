<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<%@ include file="/modules/settings/sqlform.jspf" %>
<% Object result = request.getAttribute("json"); %>
<p class="result"><%= result == null ? "Enter a query." : h(result) %></p>
</body>
</html>
