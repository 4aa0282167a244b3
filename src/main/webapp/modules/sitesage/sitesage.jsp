<%@ page import="java.util.*,com.meltelio.intellihome.sitesage.TimePlotter" %>
<%@ include file="/modules/header.jspf" %>
<%
Map<Integer, String> names = new TreeMap<Integer, String>((Map<Integer, String>) request.getAttribute("circuitsNames"));
Map<Integer, String> checked = (Map<Integer, String>) request.getAttribute("circuitChecked");
TimePlotter plotter = (TimePlotter) request.getAttribute("genericTimePlotter");
%><form method="get" action="<%= act %>" onsubmit="var c = []; this.querySelectorAll('input[type=checkbox]:checked').forEach(function(b) { c.push(b.value); }); if (c.length) { this.circuits.value = c.join(','); }">
<input type="hidden" name="module" value="sitesage">
<input type="hidden" name="action" value="display">
<input type="hidden" name="circuits" value="<%= h(request.getAttribute("circuitValues")) %>">
<ul>
<% for (Map.Entry<Integer, String> circuit : names.entrySet()) { %>	<li><label><input type="checkbox" value="<%= circuit.getKey() %>"<%= checked.containsKey(circuit.getKey()) ? " checked" : "" %>> <%= circuit.getKey() %>: <%= h(circuit.getValue()) %></label></li>
<% } %></ul>
<p>Last <input type="text" name="numSeconds" value="<%= request.getAttribute("numSeconds") %>"> seconds in
<input type="text" name="numPoints" value="<%= request.getAttribute("numPoints") %>"> points <input type="submit" value="Plot"></p>
</form>
<h2>Chosen circuits: <%= h(request.getAttribute("circuitValues")) %></h2>
<%-- one series per chosen circuit: its label, first point (ms), interval (ms) and the averaged watts --%>
<pre id="series">[<%= h(plotter.getSeriesJSON()) %>]</pre>
</body>
</html>
