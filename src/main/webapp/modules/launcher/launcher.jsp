<%@ page import="java.util.List" %>
<%@ include file="/modules/header.jspf" %>
<%
List<Module> modules = (List<Module>) request.getAttribute("modules");
List<String> folders = (List<String>) request.getAttribute("folders");
String folder = (String) request.getAttribute("folder");
if (folder != null && folder.length() > 0) {
%><h2><%= h(folder) %></h2>
<% } %><ul>
<% for (String f : folders) { %>	<li><a href="<%= act %>?module=launcher&amp;folder=<%= h(u(f)) %>">[<%= h(f) %>]</a></li>
<% }
for (Module m : modules) {
	if (m.isActive() && !m.getName().equals(moduleName)) { %>	<li><a href="<%= act %>?module=<%= h(u(m.getName())) %>"><%= h(m.getLongName()) %></a></li>
<%	}
} %></ul>
</body>
</html>
