<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Lab login: too early</title></head>
<body>
<h1>Your lab has not started yet</h1>
<p>Your lab runs from ${startDate} to ${endDate}. Please use this link again when it begins.</p>
</body>
</html>
