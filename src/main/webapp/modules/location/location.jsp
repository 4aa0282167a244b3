<%@ page import="java.util.List,java.text.SimpleDateFormat,com.meltelio.intellihome.location.Position" %>
<%@ include file="/modules/header.jspf" %>
<form method="get" action="<%= act %>">
<input type="hidden" name="module" value="location">
<input type="hidden" name="action" value="display">
From <input type="text" name="startDate" value="<%= h(request.getAttribute("startDate")) %>">
to <input type="text" name="endDate" value="<%= h(request.getAttribute("endDate")) %>">
<input type="submit" value="Show">
</form>
<p><%= request.getAttribute("numPoints") %> points; centre <%= h(request.getAttribute("cLat")) %>, <%= h(request.getAttribute("cLon")) %> (zoom <%= request.getAttribute("zoomLevel") %>)</p>
<table border="1">
<tr><th>Time</th><th>Latitude</th><th>Longitude</th><th>Accuracy</th><th>Activity</th><th>Group</th></tr>
<%
SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
for (Position p : (List<Position>) request.getAttribute("positions")) {
%><tr><td><%= time.format(p.getOccurred()) %></td><td><%= p.getLatitude() %></td><td><%= p.getLongitude() %></td><td><%= p.getAccuracy() %></td><td><%= h(p.getActivity()) %></td><td><%= h(p.getGroup()) %></td></tr>
<% } %></table>
</body>
</html>
