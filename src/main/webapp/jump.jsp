<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<head><title>跳转</title></head>
<body>
	<h1>跳转</h1>
	<p>已进入子系统跳转画面。</p>
</body>
</html>
