<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<%@ include file="/modules/settings/sqlform.jspf" %>
<%-- the result is the HTML table (or error) SQLHelper.getSQLResultsTable built --%>
<% Object result = request.getAttribute("json"); %>
<div class="result"><%= result == null ? "<p>Enter a query.</p>" : result %></div>
</body>
</html>
