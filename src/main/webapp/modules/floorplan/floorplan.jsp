<%@ page import="com.meltelio.intellihome.floorplan.*" %>
<%@ include file="/modules/header.jspf" %>
<%
String ctx = request.getContextPath();
for (Floor floor : (Floor[]) request.getAttribute("floors")) {
%><h2><%= h(floor.getName()) %></h2>
<div style="position:relative">
<% if (floor.getFloorplan() != null) { %><img src="<%= h(ctx + floor.getFloorplan().getImgURL()) %>" alt="<%= h(floor.getName()) %>">
<% }
	for (Overlay o : floor.getOverlays()) {
		if (o.isVisible()) { %><img id="<%= h(o.getName()) %>" src="<%= h(ctx + o.getImgURL()) %>" alt="<%= h(o.getFriendlyName()) %>" style="position:absolute; left:<%= o.getLeft() %>px; top:<%= o.getTop() %>px; z-index:<%= o.getZindex() %>">
<%		}
	} %></div>
<ul>
<%	for (Overlay o : floor.getOverlays()) {
		String target = null;
		if (o.getSceneID() != null && o.getSceneID().length() > 0) {
			target = "sceneID=" + u(o.getSceneID());
		} else if (o.getDeviceID() != null && o.getDeviceID().length() > 0) {
			target = "deviceID=" + u(o.getDeviceID());
		}
		if (target != null) { %>	<li><%= h(o.getFriendlyName()) %> (<%= o.isVisible() ? "on" : "off" %>, status <%= o.getStatus() %>)
		<a href="<%= act %>?module=floorplan&amp;action=toggleState&amp;<%= h(target) %>&amp;state=<%= o.isVisible() %>">Switch <%= o.isVisible() ? "off" : "on" %></a></li>
<%		}
	} %></ul>
<% } %></body>
</html>
