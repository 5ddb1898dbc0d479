<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Dashboard"/>
<%@ include file="header.jspf" %>
<table>
  <tr><th>Edge</th><th>URL</th><th>Available</th><th>Cached entries</th><th>Live</th></tr>
  <c:forEach var="edge" items="${edges}">
  <tr>
    <td><c:out value="${edge.name}"/></td>
    <td><c:out value="${edge.url}"/></td>
    <td>${edge.available ? 'yes' : 'not reachable'}</td>
    <td>${edge.available ? edge.cachedAmount : ''}</td>
    <td><c:if test="${edge.available}"><code class="live" data-origin="<c:out value='${edge.url}'/>">waiting...</code></c:if></td>
  </tr>
  </c:forEach>
</table>
<script>
document.querySelectorAll('code.live').forEach(function (cell) {
  var stream = new EventSource('${ctx}/proxy.stream?origin=' + encodeURIComponent(cell.dataset.origin));
  stream.onmessage = function (event) { cell.textContent = event.data; };
  stream.onerror = function () { cell.textContent = 'stream ended'; stream.close(); };
});
</script>
<c:forEach var="script" items="${fcPlugins.dashboardScripts}">
<script src="${fn:startsWith(script, '/') ? ctx : ''}${script}"></script>
</c:forEach>
</main></body></html>
