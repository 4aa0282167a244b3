<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/isy/nav.jspf" %>
<% if (error == null) { %><table border="1">
<tr><th>Time</th><th>Message</th></tr>
<%= request.getAttribute("HTMLRows") %>
</table>
<% } %></body>
</html>
