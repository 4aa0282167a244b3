<%@ include file="/modules/header.jspf" %>
<p class="error"><%= h(request.getAttribute("errorMessage")) %></p>
</body>
</html>
