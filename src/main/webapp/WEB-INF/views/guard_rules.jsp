<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Guard rules"/>
<%@ include file="header.jspf" %>
<c:forEach var="edge" items="${guardRules}">
<section class="edge">
  <h2><c:out value="${edge.value.name}"/> <small><c:out value="${edge.key}"/></small></h2>
  <c:choose>
    <c:when test="${null eq edge.value.config}"><p class="error">not reachable</p></c:when>
    <c:otherwise>
    <table>
      <tr><th>Action</th><th>Path pattern</th></tr>
      <c:forEach var="rule" items="${edge.value.config}"><tr><td><c:out value="${rule.action}"/></td><td><c:out value="${rule.pattern}"/></td></tr></c:forEach>
    </table>
    </c:otherwise>
  </c:choose>
</section>
</c:forEach>
</main></body></html>
