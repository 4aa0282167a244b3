<%@ page import="org.json.simple.*,org.json.simple.parser.JSONParser" %>
<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<h2>Tables</h2>
<%
String tableData = (String) request.getAttribute("tabledata");
try {
	JSONObject data = (JSONObject) new JSONParser().parse(tableData);
%><ul>
<%	for (Object o : (JSONArray) data.get("tables")) {
		JSONObject table = (JSONObject) o;
		String name = (String) table.get("name");
		String sortable = (String) table.get("sortable");
		String query = "select * from " + name + ("".equals(sortable) ? "" : " order by " + sortable + " desc"); %>	<li><a href="<%= act %>?module=settings&amp;action=runSelectSQL&amp;sqlquery=<%= h(u(query)) %>"><%= h(name) %></a></li>
<%	} %></ul>
<% } catch (Exception ex) { %><pre><%= h(tableData) %></pre>
<% } %><%@ include file="/modules/settings/sqlform.jspf" %>
</body>
</html>
