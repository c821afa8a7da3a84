<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Lab login</title></head>
<body>
<h1>Lab login</h1>
<p>${message}</p>
</body>
</html>
