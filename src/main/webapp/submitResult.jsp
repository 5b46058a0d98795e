<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<head><title>提交结果</title></head>
<body>
	<h1>提交结果</h1>
	<p>提交已完成。</p>
</body>
</html>
