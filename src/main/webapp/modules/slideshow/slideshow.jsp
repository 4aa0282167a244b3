<%@ page import="java.util.List,com.meltelio.intellihome.slideshow.SlideShowModel" %>
<%@ include file="/modules/header.jspf" %>
<%
SlideShowModel model = (SlideShowModel) request.getAttribute("model");
%><h2>Shows</h2>
<ul>
<% for (String show : model.getSlideShowNames()) { %>	<li><a href="<%= act %>?module=slideshow&amp;action=loadImages&amp;showID=<%= h(u(show)) %>"><%= h(show) %></a></li>
<% } %></ul>
<%
List<String> links = model.getSlideLinks();
if (model.getShowID() != null && links != null) {
	List<String> names = model.getSlideNames();
%><h2><%= h(model.getFormattedShowID()) %></h2>
<p>Each slide shows for <%= model.getSlideShowInterval() %> ms.</p>
<ul>
<%	for (int i = 0; i < links.size(); i++) { %>	<li><a href="<%= h(request.getContextPath() + links.get(i)) %>"><%= h(names.get(i)) %></a></li>
<%	} %></ul>
<% } %></body>
</html>
