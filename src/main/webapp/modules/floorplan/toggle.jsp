<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="org.json.simple.JSONObject" %>
<%-- the device or scene that was switched, and the state it was switched from --%>
<%
JSONObject result = new JSONObject();
result.put("deviceID", request.getAttribute("deviceID"));
result.put("sceneID", request.getAttribute("sceneID"));
result.put("state", request.getAttribute("state"));
out.print(result.toJSONString());
%>
