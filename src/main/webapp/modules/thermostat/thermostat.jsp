<%@ include file="/modules/header.jspf" %>
<table>
<tr><td>Temperature</td><td><%= request.getAttribute("currentTemp") %></td></tr>
<tr><td>Heat to</td><td><%= request.getAttribute("heatThreshold") %></td></tr>
<tr><td>Cool to</td><td><%= request.getAttribute("coolThreshold") %></td></tr>
<tr><td>Mode</td><td><%= h(request.getAttribute("mode")) %></td></tr>
</table>
</body>
</html>
