/*
 * Serves the landing, help and exit pages: the index view gets a fixed version string, help gets
 * the storage folder path, and exit shuts the application down.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.web.config.AppConfig;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/")
public class IndexController {
    public static final String URL = "/";
    public static final String URLHelp = "/help";
    public static final String URLExit = "/exit";

    @RequestMapping(method = RequestMethod.GET)
    public String getIndex(final Model model) {
        model.addAttribute("version", "1.0.8NS");
        return "index";
    }
   
   @RequestMapping(value = URLHelp, method = RequestMethod.GET)
   public String getHelp(final Model model) {
       model.addAttribute("basePath", AppConfig.MCEWEB_DIR);
       return "help";
   }
   
   @RequestMapping(value = URLExit, method = RequestMethod.GET)
   public String getExit(final Model model) {
       // Closes the shared application context, which stops its beans; the view name is returned
       // either way.
       AppConfig.appContext.close();
       return "index";
   }
   
}
