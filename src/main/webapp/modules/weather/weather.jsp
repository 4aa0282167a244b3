<%@ page import="java.util.List,com.meltelio.intellihome.weather.Weather" %>
<%@ include file="/modules/header.jspf" %>
<% Weather now = (Weather) request.getAttribute("currentWeather"); %>
<h2>Now</h2>
<p><%= now.getTemp() %>&deg; <%= h(now.getDescription()) %> (code <%= now.getWeatherCode() %>, <%= h(now.getIcon()) %>)</p>
<p>High <%= now.getHigh() %>&deg;, low <%= now.getLow() %>&deg;</p>
<h2>Forecast</h2>
<table border="1">
<tr><th>Day</th><th>Conditions</th><th>High</th><th>Low</th></tr>
<%
int day = 1;
for (Weather w : (List<Weather>) request.getAttribute("forecastWeather")) {
%><tr><td>+<%= day++ %></td><td><%= h(w.getDescription()) %></td><td><%= w.getHigh() %></td><td><%= w.getLow() %></td></tr>
<% } %></table>
</body>
</html>
