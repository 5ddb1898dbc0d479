<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Cache replication"/>
<%@ include file="header.jspf" %>
<form method="post" action="${ctx}/cache-replication">
  <label>From <select name="sourceEdge">
    <c:forEach var="url" items="${edgeList}"><option ${url eq cacheReplication.sourceEdge ? 'selected' : ''}><c:out value="${url}"/></option></c:forEach>
  </select></label>
  <label>to <select name="targetEdge">
    <c:forEach var="url" items="${edgeList}"><option ${url eq cacheReplication.targetEdge ? 'selected' : ''}><c:out value="${url}"/></option></c:forEach>
  </select></label>
  <button type="submit" name="startReplication" value="1">Start replication</button>
  <button type="submit" name="cancelReplication" value="1">Cancel replication</button>
</form>
<c:if test="${not empty replicationMessage}"><p class="result"><c:out value="${replicationMessage}"/></p></c:if>
<c:if test="${not empty replicationError}"><p class="error"><c:out value="${replicationError}"/></p></c:if>
<h2>Replication</h2>
<p id="replication-status">State <c:out value="${replicationStatus.state}"/>
  <c:if test="${not empty replicationStatus.source}">: <c:out value="${replicationStatus.source}"/> &rarr; <c:out value="${replicationStatus.target}"/>,
  ${replicationStatus.copied} of ${replicationStatus.total} entries copied</c:if>
  <c:out value="${replicationStatus.errorDescription}"/>
  (<a href="${ctx}/cache-replication/status">JSON</a>)</p>
<h2>Edges</h2>
<table>
  <tr><th>Edge</th><th>URL</th><th>Cached entries</th></tr>
  <c:forEach var="edge" items="${edges}">
  <tr><td><c:out value="${edge.name}"/></td><td><c:out value="${edge.url}"/></td><td>${edge.available ? edge.cachedAmount : 'not reachable'}</td></tr>
  </c:forEach>
</table>
</main></body></html>
