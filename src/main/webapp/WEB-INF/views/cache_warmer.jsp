<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="pageTitle" value="Cache warmer"/>
<%@ include file="header.jspf" %>
<form id="warmer" onsubmit="return false">
  <label>Edge <select name="edge">
    <c:forEach var="edge" items="${edges}"><option value="<c:out value='${edge.url}'/>" ${edge.url eq selectedEdge ? 'selected' : ''}><c:out value="${edge.name}"/></option></c:forEach>
  </select></label>
  <label>List <input name="name"></label>
  <label>Grep <input name="grep"></label>
  <button data-get="cache-warmer-status.json">Status</button>
  <button data-get="cache-warmer-edges.json">All edges</button>
  <button data-get="cache-warmer-lists.json">Lists</button>
  <button data-get="cache-warmer-list.json">Show list</button>
  <button data-download="1">Download</button>
  <fieldset><legend>Run</legend>
    <label>Key base <input name="keyBase"></label>
    <label>Delay ms <input name="delayMs" size="6"></label>
    <label>Concurrency <input name="concurrency" size="3"></label>
    <label>Resume from line <input name="resumeFromLine" size="6"></label>
    <label>Mode <input name="mode" size="8"></label>
    <label>Client type <input name="clientType" size="8"></label>
    <button data-get="cache-warmer-preflight.json">Preflight</button>
  </fieldset>
  <c:choose>
  <c:when test="${warmerControl}">
  <fieldset><legend>Control</legend>
    <button data-post="cache-warmer-start">Start</button>
    <button data-post="cache-warmer-update">Update</button>
    <button data-post="cache-warmer-pause">Pause</button>
    <button data-post="cache-warmer-resume">Resume</button>
    <button data-post="cache-warmer-stop">Stop</button>
    <button data-post="cache-warmer-dump-keys">Dump keys to a list</button>
    <button data-post="cache-warmer-delete">Delete list</button>
    <button data-post="cache-warmer-copy">Copy list to all edges</button>
    <br><textarea name="body" rows="8" cols="80" placeholder="one key suffix a line"></textarea>
    <label>Base hash <input name="baseHash" size="64"></label>
    <button data-post="cache-warmer-save" data-body="1">Save list</button>
  </fieldset>
  </c:when>
  <c:otherwise><p>Warm-run control is off: it needs a console sign-in and <code>cache-warmer = true</code>.</p></c:otherwise>
  </c:choose>
</form>
<pre id="answer"></pre>
<script>
(function () {
  var form = document.getElementById('warmer'), out = document.getElementById('answer');
  function query() {
    var params = new URLSearchParams();
    new FormData(form).forEach(function (value, key) { if (key !== 'body' && value !== '') params.append(key, value); });
    if (params.has('name')) params.set('list', params.get('name'));
    return params.toString();
  }
  function show(response) {
    return response.text().then(function (text) {
      out.textContent = response.status + '\n' + text;
      try { var json = JSON.parse(text); if (json.sha256) form.baseHash.value = json.sha256; } catch (e) {}
    });
  }
  form.querySelectorAll('button').forEach(function (button) {
    button.addEventListener('click', function () {
      var d = button.dataset;
      if (d.download) { window.location = 'cache-warmer-download?' + query(); return; }
      var url = (d.get || d.post) + '?' + query();
      var options = d.get ? {} : { method: 'POST', body: d.body ? form.body.value : null,
                                   headers: { 'Content-Type': 'text/plain; charset=UTF-8' } };
      fetch(url, options).then(show, function (e) { out.textContent = String(e); });
    });
  });
})();
</script>
</main></body></html>
