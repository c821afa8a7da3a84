<%@ page contentType="text/html; charset=UTF-8" %>
<% response.sendRedirect((String) request.getAttribute("url")); %>
