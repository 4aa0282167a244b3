<%@ page import="org.json.simple.*,org.json.simple.parser.JSONParser" %>
<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<h2>Jobs</h2>
<%
String jobsData = (String) request.getAttribute("jobsdata");
try {
	JSONObject data = (JSONObject) new JSONParser().parse(jobsData);
%><table border="1">
<tr><th>Name</th><th>Active</th><th>Interval (min)</th><th>Last run</th><th>Last message</th><th></th></tr>
<%	for (Object o : (JSONArray) data.get("jobs")) {
		JSONObject job = (JSONObject) o;
		boolean active = ((Number) job.get("active")).intValue() != 0; %><tr><td><%= h(job.get("name")) %></td><td><%= active ? "yes" : "no" %></td><td><%= h(job.get("interval")) %></td>
	<td><%= h(job.get("lastRun")) %></td><td><%= h(job.get("lastRunMessage")) %></td>
	<td><a href="<%= act %>?module=settings&amp;action=toggleJob&amp;id=<%= job.get("id") %>&amp;state=<%= active ? 0 : 1 %>" onclick="fetch(this.href).then(function() { location.reload(); }); return false;"><%= active ? "Disable" : "Enable" %></a></td></tr>
<%	} %></table>
<% } catch (Exception ex) { %><pre><%= h(jobsData) %></pre>
<% } %></body>
</html>
