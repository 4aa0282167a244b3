<%@ include file="/modules/header.jspf" %>
<%@ include file="/modules/settings/nav.jspf" %>
<% String forModule = request.getParameter("moduleName"); %>
<p>Settings saved.</p>
<p><a href="<%= act %>?module=settings&amp;action=loadSettings<%= forModule == null ? "" : "&amp;moduleName=" + h(u(forModule)) %>">Back to the settings</a></p>
</body>
</html>
