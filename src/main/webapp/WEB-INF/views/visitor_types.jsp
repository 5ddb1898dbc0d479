<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Visitor types"/>
<%@ include file="header.jspf" %>
<c:forEach var="edge" items="${visitorTypes}">
<section class="edge">
  <h2><c:out value="${edge.value.name}"/> <small><c:out value="${edge.key}"/></small></h2>
  <c:choose>
    <c:when test="${null eq edge.value.config}"><p class="error">not reachable</p></c:when>
    <c:otherwise>
    <p>Bot keywords: <c:forEach var="keyword" items="${edge.value.config}"><code><c:out value="${keyword}"/></code> </c:forEach></p>
    <table>
      <tr><th>Visitor type</th><th>User agent pattern</th></tr>
      <c:forEach var="rule" items="${edge.value.rules}"><tr><td><c:out value="${rule.visitorType}"/></td><td><c:out value="${rule.pattern}"/></td></tr></c:forEach>
    </table>
    </c:otherwise>
  </c:choose>
</section>
</c:forEach>
</main></body></html>
