/*
 * Serves the dashboard at the console root, where sign-in lands: each edge of the request's scope
 * with its status. The page relays each available edge's live stream through /proxy.stream.
 */
package org.lanvaren.console.web.controllers;

import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class DashboardController {

  @Autowired
  private LanvarenService lanvarenService;

  @RequestMapping(value = "/", method = RequestMethod.GET)
  public String dashboard(ModelMap model, EdgeScope scope) {
    model.put("edges", lanvarenService.getEdgeList(scope));
    return "dashboard";
  }

}
