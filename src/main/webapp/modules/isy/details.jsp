<%@ page import="com.meltelio.intellihome.isy.*" %>
<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/isy/nav.jspf" %>
<%
ISYDataDevice device = (ISYDataDevice) request.getAttribute("device");
ISYDataScene scene = (ISYDataScene) request.getAttribute("scene");
if (device != null) {
%><table border="1">
<tr><td>Name</td><td><%= h(device.getName()) %></td></tr>
<tr><td>Address</td><td><%= h(device.getAddress()) %></td></tr>
<tr><td>Folder</td><td><%= h(device.getFolderPath()) %></td></tr>
<tr><td>Status</td><td><%= device.getStatus() %></td></tr>
<tr><td>Description</td><td><%= h(device.getDeviceDescription()) %></td></tr>
<tr><td>Device</td><td><%= h(device.getFormattedDeviceId()) %></td></tr>
<tr><td>Enabled</td><td><%= device.getIsEnabled() %></td></tr>
<tr><td>Last contact</td><td><%= h(device.getLastContact()) %></td></tr>
</table>
<% } else if (scene != null) { %><table border="1">
<tr><td>Name</td><td><%= h(scene.getName()) %></td></tr>
<tr><td>Address</td><td><%= h(scene.getAddress()) %></td></tr>
<tr><td>Folder</td><td><%= h(scene.getFolderPath()) %></td></tr>
<tr><td>Status</td><td><%= scene.getStatus() %></td></tr>
<tr><td>Type</td><td><%= h(scene.getTypeReadable()) %></td></tr>
<tr><td>Members</td><td><%= h(scene.getsDeviceNodes()) %></td></tr>
</table>
<% } else if (error == null) { %><p>No <%= h(type) %> has the address <%= h(address) %>.</p>
<% } %></body>
</html>
