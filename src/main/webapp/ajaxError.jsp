<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8"%>
<% if (request.getAttribute("ENGINE_RESULTDESC") != null) { %><%= request.getAttribute("ENGINE_RESULTDESC") %> (<%= request.getAttribute("ENGINE_RESULTCODE") %>)
<% } %>错误，请返回主框架：<%= request.getAttribute("ENGINE_MAIN_FRAME_URL") %>
