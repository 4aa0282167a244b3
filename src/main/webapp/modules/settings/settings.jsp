<%@ page import="java.util.List" %>
<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<%
List<Module> modules = (List<Module>) request.getAttribute("modules");
String forModule = request.getParameter("moduleName");
if (modules == null) {
%><p>No module named <%= h(forModule) %>.</p>
<% } else { %><form method="post" action="<%= act %>">
<input type="hidden" name="module" value="settings">
<input type="hidden" name="action" value="saveSettings">
<% if (forModule != null) { %><input type="hidden" name="moduleName" value="<%= h(forModule) %>">
<% }
	for (Module m : modules) {
		if (m.getSettings().isEmpty()) {
			continue;
		} %><h2><%= h(m.getLongName()) %></h2>
<table>
<%		for (Setting s : m.getSettings()) {
			String type = s.getStoredName().contains("password") ? "password" : "text"; %>	<tr><td><label for="<%= h(s.getStoredName()) %>"><%= h(s.getLongName()) %></label></td>
		<td><input type="<%= type %>" id="<%= h(s.getStoredName()) %>" name="<%= h(s.getStoredName()) %>" value="<%= h(s.getCurrentValue()) %>"></td>
		<td><%= h(s.getDescription()) %></td></tr>
<%		} %></table>
<%	} %><p><input type="submit" value="Save"></p>
</form>
<% } %></body>
</html>
