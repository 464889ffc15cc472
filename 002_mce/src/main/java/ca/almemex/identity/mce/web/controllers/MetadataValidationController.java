/*
 * Prepares the metadata validation form and the application's error page. getMetadataValidate
 * fills the entity type and CATS version choices and sets defaults only for initial values not
 * already in the model. Because of that, values that redirectTo stores as flash attributes survive
 * the redirect and pre-select the user's earlier choices. The same class also handles the "/error"
 * path as Spring Boot's error controller.
 */
package ca.almemex.identity.mce.web.controllers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class MetadataValidationController implements ErrorController {
    public static final String URL = "/metadata-validate";
    private static final String ERROR_URL = "/error";
    private static final String ERROR_MSG_ATTR = "errMsg";
    private static final String VALIDATE_ONLY_INIT_ATTR = "valOnlyInitVal";
    private static final String SIGN_INIT_ATTR = "signInitVal";
    private static final String ENTITY_TYPE_INIT_ATTR = "entityTypeInitVal";
    private static final String CATS_SPEC_INIT_ATTR = "catsSpecInitVal";

    @RequestMapping(value = URL, method = RequestMethod.GET)
    public String getMetadataValidate(final Model model) {
        // After a redirect from redirectTo these attributes are already present, so the defaults
        // apply only on a fresh visit.
        if (!model.containsAttribute(ENTITY_TYPE_INIT_ATTR)) {
            model.addAttribute(ENTITY_TYPE_INIT_ATTR, "SP");
        }
        if (!model.containsAttribute(CATS_SPEC_INIT_ATTR)) {
            model.addAttribute(CATS_SPEC_INIT_ATTR, "2");
        }
        ArrayList<String> attrs = new ArrayList<>();
        attrs.add("SP");
        attrs.add("IDP");
        model.addAttribute("entityTypes", attrs);
        // The reversed comparison sorts keys in descending order, which puts "2" before "1/2"
        // because '2' sorts after '1', so CATS 2.0 is listed first.
        Map<String, String> mapAttrs = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return -o1.compareTo(o2);
            }
        });
        mapAttrs.put("1/2", "CATS 1/2 Transitional");
        mapAttrs.put("2", "CATS 2.0");
        model.addAttribute("catsVersions", mapAttrs);
        return "metadata-validate";
    }

    @RequestMapping(ERROR_URL)
    public String error(HttpServletRequest request, Model model) {
        // The servlet container stores the HTTP status under this attribute when it forwards to
        // the error path.
        model.addAttribute("errorCode", request.getAttribute("javax.servlet.error.status_code"));
        return "error";
    }

    @Override
    public String getErrorPath() {
        return ERROR_URL;
    }

    /**
     * Logs the error, stores it and the form's choices as flash attributes, then redirects to the
     * form. entity and catsSpec must be non-null; anything other than "IDP" becomes "SP" and
     * anything other than "1/2" becomes "2", so only values the form offers get pre-selected.
     */
    public static String redirectTo(RedirectAttributes attr, String error, boolean validateOnly,
                                    String entity, String catsSpec, boolean sign) {
        Logger.getLogger(MetadataValidationController.class.getName()).log(Level.WARNING, "Error returned: " + error);
        attr.addFlashAttribute(ERROR_MSG_ATTR, error);
        attr.addFlashAttribute(VALIDATE_ONLY_INIT_ATTR, validateOnly);
        attr.addFlashAttribute(SIGN_INIT_ATTR, sign);
        attr.addFlashAttribute(ENTITY_TYPE_INIT_ATTR, entity.equals("IDP") ? "IDP" : "SP");
        attr.addFlashAttribute(CATS_SPEC_INIT_ATTR, catsSpec.equals("1/2") ? "1/2" : "2");
        return "redirect:" + URL;
    }

    public static String redirectTo(RedirectAttributes attr, String error) {
        // These defaults match the form's own: validate-only and sign off, SP, CATS 2.
        return redirectTo(attr, error, false, "SP", "2", false);
    }
}
