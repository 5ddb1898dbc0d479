/*
 * Serves the config-file screens and saves edits to them, for both the fixed ConfigFile values and
 * files that plugins declare. Each GET route picks a ConfigFile and hands off to screen, or to
 * pluginScreen for plugins. Both fill one shared model (file id and name, active tab, per-edge
 * files, and whether editing is enabled) for the single config_file view. A save POST reads file
 * id, content, base hash, edge and scope from request parameters and writes to one edge or to all
 * through LanvarenService. It then records an audit trail through auditSave and re-renders the
 * same screen with the per-edge results.
 */
package org.lanvaren.console.web.controllers;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanvaren.console.auth.ConsoleAudit;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsolePermit;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.io.ConfigFile;
import org.lanvaren.io.SetConfigActionResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Serves the configuration-file screens &mdash; the fixed {@link ConfigFile}s
 * plus every config file plugins declare (rendered dynamically from
 * {@link LanvarenService#getPluginConfigs}).
 *
 * One view, {@code config_file}, is rendered for all of them.
 */
@Controller
public class ConfigFileController {

	@Autowired
	private LanvarenService lanvarenService;

	@RequestMapping(value = "/fallbacks", method = RequestMethod.GET)
	public String fallbacks(ModelMap model, EdgeScope scope) {
		return screen(model, scope, ConfigFile.FALLBACKS);
	}

	@RequestMapping(value = "/bot-configs", method = RequestMethod.GET)
	public String bots(ModelMap model, EdgeScope scope) {
		return screen(model, scope, ConfigFile.BOTS);
	}

	@RequestMapping(value = "/dynamic-urls-configs", method = RequestMethod.GET)
	public String dynamicURLs(ModelMap model, EdgeScope scope) {
		return screen(model, scope, ConfigFile.DYNAMIC_URLS);
	}

	@RequestMapping(value = "/guard-configs", method = RequestMethod.GET)
	public String guardRules(ModelMap model, EdgeScope scope) {
		return screen(model, scope, ConfigFile.GUARD_RULES);
	}

	// /hystrix-configs is an alias of /resilience-configs.
	@RequestMapping(value = { "/resilience-configs", "/hystrix-configs" }, method = RequestMethod.GET)
	public String resilience(ModelMap model, EdgeScope scope) {
		return screen(model, scope, ConfigFile.RESILIENCE);
	}

	/**
	 * The plugin config-file screen, rendered from
	 * {@link LanvarenService#getPluginConfigs} instead of a fixed route per
	 * file: {@code ?plugin=<id>} selects one.
	 */
	@RequestMapping(value = "/plugin-configs", method = RequestMethod.GET)
	public String pluginConfigs(ModelMap model, HttpServletRequest request, EdgeScope scope) {
		return pluginScreen(model, scope, request.getParameter("plugin"));
	}

	/**
	 * Renders the plugin screen for the selected plugin (defaulting to the
	 * first discovered one), or an empty screen when no plugin declares config files.
	 */
	private String pluginScreen(ModelMap model, EdgeScope scope, String pluginId) {
		Map<String, String> plugins = lanvarenService.getPluginConfigs(scope);
		// A missing or unknown plugin id falls back to the first key of the service's map, so the
		// choice depends on that map's iteration order. With {a=x.conf, b=y.conf} and ?plugin=zzz,
		// plugin "a" is selected.
		if (null == pluginId || !plugins.containsKey(pluginId)) {
			pluginId = plugins.isEmpty() ? null : plugins.keySet().iterator().next();
		}
		// Always "plugin" on this screen, whereas the fixed files get their tab from
		// activeConfigFor.
		model.put("activeConfig", "plugin");
		model.put("pluginConfigs", plugins);
		model.put("activePlugin", pluginId);
		model.put("configEditingEnabled", lanvarenService.isConfigEditingEnabled());
		// With no plugins the page still renders, with an empty edge list and without configFileId
		// or configFileName.
		if (null == pluginId) {
			model.put("configEdges", List.of());
			return "config_file";
		}
		// The "plugin:" prefix is what save later strips to send the POST to savePluginConfig.
		model.put("configFileId", "plugin:" + pluginId);
		model.put("configFileName", plugins.get(pluginId));
		model.put("configEdges", lanvarenService.getPluginConfigFiles(scope, pluginId));
		return "config_file";
	}

	/**
	 * Populates the model for the given config file and renders the page.
	 */
	private String screen(ModelMap model, EdgeScope scope, ConfigFile configFile) {
		model.put("configFileId", configFile.getId());
		model.put("configFileName", configFile.getFileName());
		model.put("activeConfig", activeConfigFor(configFile));
		model.put("configEdges", lanvarenService.getConfigFiles(scope, configFile));
		model.put("configEditingEnabled", lanvarenService.isConfigEditingEnabled());
		return "config_file";
	}

	/**
	 * Saves the edited file and re-renders the screen.
	 * The {@code scope} choice in the page selects whether the save goes out to a
	 * single edge (the selected one) or to every edge. Plugin files use the same screen
	 * with the "plugin:" + plugin id form.
	 */
	@ConsolePermit("config.write")
	@ConsoleAudit(value = "config.save", parameters = {"file", "scope"})
	@RequestMapping(value = "/save-config", method = RequestMethod.POST)
	public String save(ModelMap model, HttpServletRequest request, EdgeScope scope) {
		// The file id chooses the path. A known ConfigFile id saves that file. An unknown id
		// starting with "plugin:" goes to the plugin path with the prefix removed, so "plugin:seo"
		// yields plugin id "seo". Anything else, including a missing parameter, redirects.
		// ConfigFile.byId is tried first, so a fixed id always wins.
		String file = request.getParameter("file");
		ConfigFile configFile = ConfigFile.byId(file);
		if (null == configFile && null != file && file.startsWith("plugin:")) {
			return savePluginConfig(model, request, scope, file.substring("plugin:".length()));
		}
		if (null == configFile) {
			// Unknown file - nothing sensible to save or re-render.
			return "redirect:fallbacks";
		}

		String content = request.getParameter("content");
		String baseHash = request.getParameter("baseHash");
		String edgeURL = request.getParameter("edge");
		// Only the exact value "all" selects every edge. Any other or missing value saves to the
		// single edge named by the edge parameter.
		boolean allEdges = "all".equals(request.getParameter("scope"));

		Map<String, SetConfigActionResponse> results;
		if (allEdges) {
			results = lanvarenService.saveConfigFileToAllEdges(scope, configFile, content, baseHash, edgeURL);
		} else {
			// A single-edge save is wrapped in a one-entry ordered map, so the view and the audit
			// handle both cases alike. A missing edge parameter becomes a null key.
			results = new LinkedHashMap<>();
			results.put(edgeURL, lanvarenService.saveConfigFile(scope, edgeURL, configFile, content, baseHash));
		}
		model.put("saveResults", results);
		// Admin audit: the saved document's hash + size, the base hash, and each edge's outcome.
		auditSave(request, content, baseHash, results);
		// Tells the view which edge the save was made from.
		model.put("activeEdgeURL", edgeURL);
		// Calls getConfigFiles again after the write, so the re-rendered model holds file data
		// read after the save.
		return screen(model, scope, configFile);
	}

	/**
	 * Saves a plugin-declared config file. The file name is looked up from the
	 * plugin configs rather than taken from the request, so a plugin id can only
	 * reach a file that a plugin actually declares.
	 */
	private String savePluginConfig(ModelMap model, HttpServletRequest request, EdgeScope scope, String pluginId) {
		String fileName = lanvarenService.getPluginConfigs(scope).get(pluginId);
		// Only plugin ids present in the service's map get this far; any other id redirects back
		// to the plugin screen.
		if (null == fileName) {
			// Unknown plugin - nothing sensible to save or re-render.
			return "redirect:plugin-configs";
		}
		String content = request.getParameter("content");
		String baseHash = request.getParameter("baseHash");
		String edgeURL = request.getParameter("edge");
		Map<String, SetConfigActionResponse> results;
		if ("all".equals(request.getParameter("scope"))) {
			results = lanvarenService.savePluginConfigFileToAllEdges(scope, pluginId, fileName, content, baseHash, edgeURL);
		} else {
			results = new LinkedHashMap<>();
			results.put(edgeURL, lanvarenService.savePluginConfigFile(scope, edgeURL, pluginId, fileName, content, baseHash));
		}
		model.put("saveResults", results);
		// Admin audit: same trail as the fixed config files - the saved document's hash +
		// size, the base hash, and each edge's outcome.
		auditSave(request, content, baseHash, results);
		model.put("activeEdgeURL", edgeURL);
		return pluginScreen(model, scope, pluginId);
	}

	/**
	 * Admin-audit annotations shared by the fixed and plugin config saves: the
	 * sha256 + size of the submitted document, the base hash, and each targeted
	 * edge's outcome (written+applied = "ok", written only = "written",
	 * otherwise "refused").
	 */
	private static void auditSave(HttpServletRequest request, String content, String baseHash,
			Map<String, SetConfigActionResponse> results) {
		// A missing or blank base hash is not noted; a present one is trimmed before it is
		// recorded.
		if (null != baseHash && !baseHash.isBlank()) {
			ConsoleAuditor.note(request, "sha256-before", baseHash.trim());
		}
		if (null != content) {
			// Hash and size are taken over the UTF-8 bytes, so size counts bytes, not characters:
			// "é" gives size 2.
			byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
			ConsoleAuditor.note(request, "sha256", sha256(bytes));
			ConsoleAuditor.note(request, "size", bytes.length);
		}
		for (Map.Entry<String, SetConfigActionResponse> result : results.entrySet()) {
			SetConfigActionResponse answer = result.getValue();
			// A null response is "refused", and so is any answer that was not written, whatever
			// isApplied returns.
			String outcome = (null != answer && answer.isWritten())
					? (answer.isApplied() ? ConsoleAuditor.OK : "written")
					: ConsoleAuditor.REFUSED;
			// String.valueOf turns a null edge key into "null" instead of failing.
			ConsoleAuditor.edgeOutcome(request, String.valueOf(result.getKey()), outcome);
		}
	}

	/**
	 * The sha256 (lowercase hex) of the document bytes.
	 */
	private static String sha256(byte[] bytes) {
		try {
			// Every Java platform must provide SHA-256, so the catch is not expected to run; it is
			// rethrown unchecked so callers need no checked exception.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Maps a config file onto the tab id of its navigation link, so the matching menu
	 * entry stays highlighted. Files without a fixed link map to "" (nothing highlighted).
	 */
	private static String activeConfigFor(ConfigFile configFile) {
		// Tab ids do not all match route names: BOTS maps to "bot", and RESILIENCE serves both
		// /resilience-configs and /hystrix-configs.
		switch (configFile) {
			case FALLBACKS:
				return "fallbacks";
			case BOTS:
				return "bot";
			case DYNAMIC_URLS:
				return "dynamic";
			case GUARD_RULES:
				return "guard";
			case RESILIENCE:
				return "resilience";
			default:
				return "";
		}
	}
}
