<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.List,org.json.simple.*,com.meltelio.intellihome.floorplan.Overlay" %>
<%-- the overlays whose visibility differs from what the browser listed --%>
<%
JSONArray changes = new JSONArray();
for (Overlay o : (List<Overlay>) request.getAttribute("overlays")) {
	JSONObject change = new JSONObject();
	change.put("name", o.getName());
	change.put("visible", o.isVisible());
	change.put("status", o.getStatus());
	changes.add(change);
}
out.print(changes.toJSONString());
%>
