<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Edge plugins"/>
<%@ include file="header.jspf" %>
<c:if test="${not empty reloadResult}">
<p class="${reloadResult.applied ? 'result' : 'error'}">Reload of <c:out value="${reloadResult.plugin}"/> on <c:out value="${reloadEdgeURL}"/>:
  ${reloadResult.applied ? 'applied' : 'not applied'} <c:out value="${reloadResult.errorDescription}"/></p>
</c:if>
<c:forEach var="edge" items="${pluginEdges}">
<section class="edge">
  <h2><c:out value="${edge.key}"/></h2>
  <c:choose>
    <c:when test="${null eq edge.value}"><p class="error">not reachable</p></c:when>
    <c:otherwise>
    <table>
      <tr><th>Plugin</th><th>Config file</th><th></th></tr>
      <c:forEach var="plugin" items="${edge.value}">
      <tr><td><c:out value="${plugin.key}"/></td><td><c:out value="${plugin.value}"/></td><td>
        <c:if test="${configEditingEnabled}">
        <form method="post" action="${ctx}/plugins-reload" class="inline">
          <input type="hidden" name="edge" value="<c:out value='${edge.key}'/>">
          <input type="hidden" name="plugin" value="<c:out value='${plugin.key}'/>">
          <button type="submit">Reload config</button>
        </form>
        </c:if>
      </td></tr>
      </c:forEach>
    </table>
    </c:otherwise>
  </c:choose>
</section>
</c:forEach>
</main></body></html>
