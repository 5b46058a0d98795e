<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<head><title>错误</title></head>
<body>
	<h1>错误</h1>
<% if (request.getAttribute("ENGINE_RESULTDESC") != null) { %>
	<p><%= request.getAttribute("ENGINE_RESULTDESC") %> (<%= request.getAttribute("ENGINE_RESULTCODE") %>)</p>
<% } %>
	<p><a href="<%= request.getAttribute("ENGINE_MAIN_FRAME_URL") %>">返回主框架</a></p>
</body>
</html>
