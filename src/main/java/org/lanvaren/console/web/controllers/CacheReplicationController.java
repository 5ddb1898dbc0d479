/*
 * Drives the /cache-replication page, which starts or cancels replication from a source edge to a
 * target edge and shows the current replication status. The GET form and both POST handlers build
 * the same model: the form, the scope's edge URLs, the service's edge list and a ReplicationResult
 * read after the action. The view therefore always shows the status as it stands after the step
 * just taken. A JSON endpoint under /status returns that same status on its own.
 */
package org.lanvaren.console.web.controllers;

import jakarta.servlet.http.HttpServletRequest;

import org.lanvaren.console.auth.ConsoleAudit;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsolePermit;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.replication.ReplicationResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/cache-replication")
public class CacheReplicationController {

	@Autowired
	private LanvarenService lanvarenService;

	@RequestMapping(method = RequestMethod.GET)
	public String initForm(Model model, EdgeScope scope) {
		CacheReplicationForm form = new CacheReplicationForm();
		model.addAttribute("cacheReplication", form);

		model.addAttribute("edgeList", scope.edgeURLs());

		// The view gets two lists: edgeList holds plain URLs from the scope, and edges holds the
		// service's own edge list for the same scope.
		model.addAttribute("edges", lanvarenService.getEdgeList(scope));

		ReplicationResult status = lanvarenService.getReplicationStatus(scope);
		model.addAttribute("replicationStatus", status);

		return "cache_replication";
	}

	/**
	 * Unlike the single-edge handlers, edgeParameter is given as empty here. The audit records
	 * sourceEdge and targetEdge, the two edge fields this form carries.
	 */
	@ConsolePermit(value = "cache.replicate", edgeParameter = "")
	@ConsoleAudit(value = "cache.replicate.start", parameters = {"sourceEdge", "targetEdge"})
	@RequestMapping(method = RequestMethod.POST, params = { "startReplication" })
	public String startReplication(Model model,
								   CacheReplicationForm form,
								   EdgeScope scope,
								   HttpServletRequest request) {
		model.addAttribute("cacheReplication", form);

		String sourceUrl = form.getSourceEdge();
		String targetUrl = form.getTargetEdge();

		if (sourceUrl == null || targetUrl == null || sourceUrl.equals(targetUrl)) {
			if (sourceUrl != null && sourceUrl.equals(targetUrl)) {
				ConsoleAuditor.outcome(request, ConsoleAuditor.REFUSED);
				model.addAttribute("replicationError", "Source and target edge must be different");
			} else {
				ConsoleAuditor.outcome(request, ConsoleAuditor.REFUSED);
				model.addAttribute("replicationError", "Please select both source and target edges");
			}
		} else {
			try {
				lanvarenService.startReplication(scope, sourceUrl, targetUrl);
				model.addAttribute("replicationMessage",
						"Replication started: " + sourceUrl + " \u2192 " + targetUrl);
			} catch (IllegalStateException | IllegalArgumentException e) {
				ConsoleAuditor.outcome(request, ConsoleAuditor.REFUSED);
				model.addAttribute("replicationError", e.getMessage());
			}
		}

		// Rebuilt on every path, refusals included, so the page always has its lists and a status
		// read after the start attempt.
		model.addAttribute("edgeList", scope.edgeURLs());
		model.addAttribute("edges", lanvarenService.getEdgeList(scope));

		ReplicationResult status = lanvarenService.getReplicationStatus(scope);
		model.addAttribute("replicationStatus", status);

		return "cache_replication";
	}

	@ConsolePermit(value = "cache.replicate", edgeParameter = "")
	@ConsoleAudit("cache.replicate.cancel")
	@RequestMapping(method = RequestMethod.POST, params = { "cancelReplication" })
	public String cancelReplication(Model model,
									CacheReplicationForm form,
									EdgeScope scope) {
		model.addAttribute("cacheReplication", form);

		// Cancellation takes no edge from the form; the request covers the whole scope, and the
		// message confirms only that it was sent.
		lanvarenService.cancelReplication(scope);
		model.addAttribute("replicationMessage", "Replication cancellation requested");

		model.addAttribute("edgeList", scope.edgeURLs());
		model.addAttribute("edges", lanvarenService.getEdgeList(scope));

		ReplicationResult status = lanvarenService.getReplicationStatus(scope);
		model.addAttribute("replicationStatus", status);

		return "cache_replication";
	}

	/**
	 * Returns the same ReplicationResult the page shows, written straight to the response as JSON
	 * with no view.
	 */
	@RequestMapping(value = "/status", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public ReplicationResult getStatus(EdgeScope scope) {
		return lanvarenService.getReplicationStatus(scope);
	}

}
