/*
 * Serves the visitor-types page: its only handler, a GET, asks LanvarenService for the
 * visitor-type configurations visible within the request's EdgeScope and renders them through the
 * visitor_types view.
 */
package org.lanvaren.console.web.controllers;

import java.util.Map;

import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.model.VisitorTypesConfig;
import org.lanvaren.console.service.LanvarenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class VisitorTypesController {

  @Autowired
  private LanvarenService lanvarenService;

  @RequestMapping(value = "/visitor-types", method = RequestMethod.GET)
  public String getVisitorTypes(ModelMap model, EdgeScope scope) {
    // The map is keyed by String exactly as the service returns it and goes into the model
    // unchanged.
    Map<String, VisitorTypesConfig> visitorTypes = lanvarenService.getVisitorTypes(scope);
    model.put("visitorTypes", visitorTypes);
    return "visitor_types";
  }

}
