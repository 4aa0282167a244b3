<%@ page import="org.json.simple.*,org.json.simple.parser.JSONParser" %>
<%@ include file="/modules/header.jspf" %>
<%
String treeJSON = (String) request.getAttribute("treeJSON");
String[] views = { "viewDetails", "Details", "viewEvents", "Events", "viewRecent", "Recent", "viewHistory", "History", "viewControl", "Control" };
try {
	JSONArray tree = (JSONArray) new JSONParser().parse("[" + treeJSON + "]");
	if (tree.isEmpty()) {
%><p>No folders, devices or scenes.</p>
<%	} %><table border="1">
<tr><th>Folder</th><th>Name</th><th>Type</th><th></th></tr>
<%	for (Object o : tree) {
		JSONObject node = (JSONObject) o;
		Object type = node.get("type");
		Object parent = "#".equals(node.get("parent")) ? "/" : node.get("parent"); %><tr><td><%= h(parent) %></td><td><%= h(node.get("text")) %></td><td><%= type == null ? "folder" : h(type) %></td><td>
<%		if (type != null) {
			for (int i = 0; i < views.length; i += 2) { %>	<a href="<%= act %>?module=isy&amp;action=<%= views[i] %>&amp;address=<%= h(u(node.get("id"))) %>&amp;type=<%= h(u(type)) %>"><%= views[i + 1] %></a>
<%			}
		} %></td></tr>
<%	} %></table>
<% } catch (Exception ex) { %><pre id="tree"><%= h(treeJSON) %></pre>
<% } %></body>
</html>
