<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Dump keys, purge, back up"/>
<%@ include file="header.jspf" %>
<form method="post" action="${ctx}/cache-other">
  <label>Edge <select name="edge">
    <c:forEach var="url" items="${edgeList}"><option ${url eq cacheOther.edge ? 'selected' : ''}><c:out value="${url}"/></option></c:forEach>
  </select></label>
  <button type="submit" name="dumpKeys" value="1">Dump keys</button>
  <button type="submit" name="purge" value="1">Purge expired entries</button>
  <button type="submit" name="backupIndex" value="1">Back up the index</button>
</form>
<c:forEach var="result" items="${[dumpKeysResult, purgeResult, backupResult]}">
<c:if test="${not empty result}"><p class="result"><c:out value="${result}"/></p></c:if>
</c:forEach>
<c:if test="${not empty edgeError}"><p class="error"><c:out value="${edgeError}"/></p></c:if>
</main></body></html>
