<%@ page import="java.util.List,java.io.File" %>
<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<h2>Log files</h2>
<ul>
<%
List<String> logFiles = (List<String>) request.getAttribute("logFiles");
for (int i = 0; i < logFiles.size(); i++) {
%>	<li><a href="<%= act %>?action=downloadlog&amp;index=<%= i %>"><%= h(new File(logFiles.get(i)).getName()) %></a> (<%= h(logFiles.get(i)) %>)</li>
<% } %></ul>
</body>
</html>
