/*
 * Serves the guard-rules page: its only handler, a GET, asks LanvarenService for the guard-rule
 * configurations visible within the request's EdgeScope and renders them through the guard_rules
 * view.
 */
package org.lanvaren.console.web.controllers;

import java.util.Map;

import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.model.GuardRulesConfig;
import org.lanvaren.console.service.LanvarenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class GuardRulesController {

  @Autowired
  private LanvarenService lanvarenService;

  @RequestMapping(value = "/guard-rules", method = RequestMethod.GET)
  public String getGuardRules(ModelMap model, EdgeScope scope) {
    // The map is keyed by String exactly as the service returns it and goes into the model
    // unchanged.
    Map<String, GuardRulesConfig> guardRules = lanvarenService.getGuardRules(scope);
    model.put("guardRules", guardRules);
    return "guard_rules";
  }

}
