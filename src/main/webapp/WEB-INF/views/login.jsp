<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Lanvaren Console - Sign in</title>
<link rel="icon" href="${ctx}/static/images/favicon.ico">
<link rel="stylesheet" href="${ctx}/static/css/fc-login.css">
</head>
<body>
<div class="login">
  <img src="${ctx}/static/images/lanvaren-logo.png" alt="" class="logo">
  <h1>Lanvaren Console</h1>
  <c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
  <c:if test="${formLogin}">
  <form method="post" action="${ctx}/login">
    <input type="hidden" name="next" value="<c:out value='${next}'/>">
    <label>User <input name="user" value="<c:out value='${submittedUser}'/>" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <button type="submit">Sign in</button>
  </form>
  </c:if>
  <c:if test="${not empty ssoLabel}">
  <c:url var="ssoStart" value="/login/sso"><c:param name="next" value="${next}"/></c:url>
  <p><a class="sso" href="<c:out value='${ssoStart}'/>"><c:out value="${ssoLabel}"/></a></p>
  </c:if>
</div>
</body>
</html>
