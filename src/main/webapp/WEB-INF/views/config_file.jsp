<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Config file ${configFileName}"/>
<%@ include file="header.jspf" %>
<c:if test="${activeConfig eq 'plugin'}">
<p class="tabs">Plugin:
  <c:forEach var="plugin" items="${pluginConfigs}">
  <a href="${ctx}/plugin-configs?plugin=${fn:escapeXml(plugin.key)}" class="${plugin.key eq activePlugin ? 'active' : ''}"><c:out value="${plugin.key}"/> (<c:out value="${plugin.value}"/>)</a>
  </c:forEach>
  <c:if test="${empty pluginConfigs}">no edge plugin declares a config file</c:if>
</p>
</c:if>
<c:if test="${not empty saveResults}">
<table class="results">
  <tr><th>Saved to</th><th>Outcome</th></tr>
  <c:forEach var="result" items="${saveResults}">
  <tr><td><c:out value="${result.key}"/></td><td>
    <c:choose>
      <c:when test="${empty result.value}">refused: not one of your edges, or not reachable</c:when>
      <c:when test="${result.value.written}">${result.value.applied ? 'written and applied' : 'written, not applied'} <c:out value="${result.value.errorDescription}"/></c:when>
      <c:otherwise>refused: <c:out value="${result.value.errorDescription}"/></c:otherwise>
    </c:choose>
  </td></tr>
  </c:forEach>
</table>
</c:if>
<c:forEach var="edge" items="${configEdges}">
<section class="edge">
  <h2><c:out value="${edge.name}"/> <small><c:out value="${edge.url}"/></small></h2>
  <c:choose>
    <c:when test="${not edge.available}"><p class="error">not reachable</p></c:when>
    <c:when test="${configEditingEnabled}">
    <form method="post" action="${ctx}/save-config">
      <input type="hidden" name="file" value="<c:out value='${configFileId}'/>">
      <input type="hidden" name="edge" value="<c:out value='${edge.url}'/>">
      <input type="hidden" name="baseHash" value="${edge.sha256}">
      <textarea name="content" rows="12" cols="100"><c:out value="${edge.content}"/></textarea>
      <label><input type="radio" name="scope" value="edge" checked> this edge</label>
      <label><input type="radio" name="scope" value="all"> all edges</label>
      <button type="submit">Save</button>
    </form>
    </c:when>
    <c:otherwise><pre><c:out value="${edge.content}"/></pre></c:otherwise>
  </c:choose>
</section>
</c:forEach>
</main></body></html>
