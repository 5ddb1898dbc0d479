/*
 * Shows each edge's plugins and reloads one plugin's configuration on one edge. Both handlers end
 * in screen, which fetches the plugin list for the request's EdgeScope and the config-editing
 * flag. A POST therefore re-renders the same plugins page with the reload result added on top. The
 * reload is marked with the config.write permit and audited as plugin.config.reload with the
 * plugin parameter.
 */
package org.lanvaren.console.web.controllers;

import jakarta.servlet.http.HttpServletRequest;

import org.lanvaren.console.auth.ConsoleAudit;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsolePermit;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.io.ReloadPluginConfigActionResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PluginsController {

  @Autowired
  private LanvarenService lanvarenService;
  
  @RequestMapping(value = "/plugins", method = RequestMethod.GET)
  public String plugins(ModelMap model, EdgeScope scope) {
    return screen(model, scope);
  }
  
  @ConsolePermit("config.write")
  @ConsoleAudit(value = "plugin.config.reload", parameters = "plugin")
  @RequestMapping(value = "/plugins-reload", method = RequestMethod.POST)
  public String reload(ModelMap model, HttpServletRequest request, EdgeScope scope) {
    String edgeURL = request.getParameter("edge");
    String pluginId = request.getParameter("plugin");
    ReloadPluginConfigActionResponse result = lanvarenService.reloadPluginConfig(scope, edgeURL, pluginId);
    // The edge outcome is recorded as ok only when the edge applied the reload, otherwise as
    // refused; a missing edge parameter is recorded as the text null.
    ConsoleAuditor.edgeOutcome(request, String.valueOf(edgeURL), result.isApplied() ? ConsoleAuditor.OK : ConsoleAuditor.REFUSED);
    model.put("reloadResult", result);
    model.put("reloadEdgeURL", edgeURL);
    model.put("activeEdgeURL", edgeURL);
    return screen(model, scope);
  }
  
  private String screen(ModelMap model, EdgeScope scope) {
    model.put("pluginEdges", lanvarenService.getEdgePlugins(scope));
    model.put("configEditingEnabled", lanvarenService.isConfigEditingEnabled());
    return "plugins";
  }

}
