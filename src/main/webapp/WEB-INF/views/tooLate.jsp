<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Lab login: too late</title></head>
<body>
<h1>Your lab is over</h1>
<p>Your lab ran from ${startDate} to ${endDate}.</p>
</body>
</html>
