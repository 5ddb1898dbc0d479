/*
 * Handles the /cache-other page, where one edge chosen in a form can have its keys dumped, its
 * expired entries purged or its index backed up. The POST handler that runs is chosen by which
 * submit-button parameter the request carries. Each handler calls LanvarenService with the
 * request's EdgeScope and the form's edge, then re-renders the same cache_other view. Every path
 * adds the form and the scope's edge list back to the model, so the page keeps its selection and
 * its drop-down whether the call succeeds or throws UnknownEdgeException.
 */
package org.lanvaren.console.web.controllers;

import jakarta.servlet.http.HttpServletRequest;

import org.lanvaren.console.auth.ConsoleAudit;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsolePermit;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.console.service.UnknownEdgeException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/cache-other")
public class CacheOtherController {
	
	/**
	 * The only field: all edge work goes through this service, and the controller keeps no state
	 * between requests.
	 */
	@Autowired
	private LanvarenService lanvarenService;

	@RequestMapping(method = RequestMethod.GET)
	public String initForm(Model model, EdgeScope scope) {

		CacheOtherForm cacheOtherForm = new CacheOtherForm();

		model.addAttribute("cacheOther", cacheOtherForm);

		model.addAttribute("edgeList", scope.edgeURLs());

		return "cache_other";
	}

	@ConsolePermit("cache.read")
	@ConsoleAudit("cache.dump-keys")
	@RequestMapping(method = RequestMethod.POST, params = { "dumpKeys" })
	public String dumpKeys(Model model,
						CacheOtherForm cacheOtherForm,
						EdgeScope scope,
						HttpServletRequest request) {
		
		// Added before the service call so that an error re-render still shows the edge that was
		// submitted.
		model.addAttribute("cacheOther", cacheOtherForm);
		
		try {
			/** get the dump result */
			String dumpKeysResult = this.lanvarenService.dumpKeys(scope, cacheOtherForm.getEdge());
			/** add the dump result to the model */
			model.addAttribute("dumpKeysResult", dumpKeysResult);
		} catch (UnknownEdgeException e) {
			// An edge outside the scope does not produce an error page: the refusal goes to the
			// audit trail, the message is shown as edgeError, and the handler falls through to the
			// normal re-render.
			ConsoleAuditor.outcome(request, ConsoleAuditor.REFUSED);
			model.addAttribute("edgeError", e.getMessage());
		}
		
		model.addAttribute("edgeList", scope.edgeURLs());
		
		/** stay on the same page (with the dump result) */
		return "cache_other";
	}

	@ConsolePermit("cache.invalidate")
	@ConsoleAudit("cache.purge")
	@RequestMapping(method = RequestMethod.POST, params = { "purge" })
	public String purge(Model model,
						CacheOtherForm cacheOtherForm,
						EdgeScope scope,
						HttpServletRequest request) {
		
		model.addAttribute("cacheOther", cacheOtherForm);
		
		try {
			/** purge the selected edge */
			this.lanvarenService.purgeEdge(scope, cacheOtherForm.getEdge());
			model.addAttribute("purgeResult", "Purge of expired entries started on " + cacheOtherForm.getEdge());
		} catch (UnknownEdgeException e) {
			ConsoleAuditor.outcome(request, ConsoleAuditor.REFUSED);
			model.addAttribute("edgeError", e.getMessage());
		}
		
		model.addAttribute("edgeList", scope.edgeURLs());
		
		/** stay on the same page (with the purge result) */
		return "cache_other";
	}

	/**
	 * Backup needs the cache.replicate permission, not cache.read or cache.invalidate like the
	 * other two actions.
	 */
	@ConsolePermit("cache.replicate")
	@ConsoleAudit("cache.backup-index")
	@RequestMapping(method = RequestMethod.POST, params = { "backupIndex" })
	public String backupIndex(Model model,
						CacheOtherForm cacheOtherForm,
						EdgeScope scope,
						HttpServletRequest request) {
		
		model.addAttribute("cacheOther", cacheOtherForm);
		
		try {
			/** backup index of the selected edge */
			String backupResult = this.lanvarenService.backupEdge(scope, cacheOtherForm.getEdge());
			model.addAttribute("backupResult", backupResult + " on " + cacheOtherForm.getEdge());
		} catch (UnknownEdgeException e) {
			ConsoleAuditor.outcome(request, ConsoleAuditor.REFUSED);
			model.addAttribute("edgeError", e.getMessage());
		}
		
		model.addAttribute("edgeList", scope.edgeURLs());
		
		/** stay on the same page (with the backup result) */
		return "cache_other";
	}

}
