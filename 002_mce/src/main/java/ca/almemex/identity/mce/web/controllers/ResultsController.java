/*
 * Lists, announces and serves compliant metadata files kept in the results folder. Every access
 * goes through isLegalToDownload, which admits only regular, visible, non-link files named
 * md-*.xml, and users see the names without that prefix and suffix. A POST turns a
 * ValidationResult left on the request into flash attributes and redirects to the listing. The
 * download handler rebuilds the full name from the short one and serves a file only when it
 * matches an admitted entry.
 */
package ca.almemex.identity.mce.web.controllers;

import ca.almemex.identity.mce.RelativeDate;
import ca.almemex.identity.mce.ValidationResult;
import ca.almemex.identity.mce.web.config.AppConfig;
import ca.almemex.identity.mce.web.exceptions.ResourceNotFoundException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/results")
public class ResultsController {
    public static final String URL = "/results";
    public static final String SUB_URL_DOWNLOAD = "/download";
    public static final String NEW_RESULT_ATTR = "newResult";
    private static final String FILE_NAME_ATTR = "fileName";
    private static final int FILE_LIST_COUNT = 10;

    @RequestMapping(method = RequestMethod.GET)
    public String getResults(final Model model) {
        // listFiles returns null when the folder is missing or unreadable, and the null check
        // below then leaves "files" out of the model.
        File dir = new File(AppConfig.MCEWEB_RESULTS_DIR);
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                try {
                    return isLegalToDownload(pathname.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        if (files != null && files.length > 0) {
            long curr = System.currentTimeMillis();
            // Files are grouped under a RelativeDate built from their age in milliseconds; the
            // TreeMap orders the groups by that key, so RelativeDate's comparison decides which
            // groups come first.
            TreeMap<RelativeDate, List<String>> map = new TreeMap<>();
            for (File file : files) {
                RelativeDate newDate = new RelativeDate(curr - file.lastModified());
                List<String> strs = map.get(newDate);
                if (strs == null) {
                    strs = new ArrayList<>();
                    map.put(newDate, strs);
                }
                strs.add(removePrefixAndSuffix(file.getName(), "md-", ".xml"));
            }
            TreeMap<RelativeDate, List<String>> attrMap = new TreeMap<>();
            int total = 0;
            // Groups are copied in key order until FILE_LIST_COUNT names are taken, and the group
            // that crosses the limit is cut. E.g. sizes 4, 5 and 3: totals 4 and 9 are kept whole,
            // then 12 exceeds 10, so subList(0, 1) adds one name for 10 in all.
            for (Map.Entry<RelativeDate, List<String>> entry : map.entrySet()) {
                int newTotal = total + entry.getValue().size();
                if (newTotal > FILE_LIST_COUNT) {
                    attrMap.put(entry.getKey(), entry.getValue().subList(0, FILE_LIST_COUNT - total));
                    break;
                } else if (newTotal == FILE_LIST_COUNT) {
                    attrMap.put(entry.getKey(), entry.getValue());
                    break;
                }
                attrMap.put(entry.getKey(), entry.getValue());
                total = newTotal;
            }
            model.addAttribute("files", attrMap);
        }
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Results are being displayed..");
        return "results";
    }

    @RequestMapping(method = RequestMethod.POST)
    public String getNewResults(HttpServletRequest request, RedirectAttributes attr) {
        // Expects a ValidationResult stored under NEW_RESULT_ATTR before this handler runs; it is
        // dereferenced without a null check.
        ValidationResult result = (ValidationResult)request.getAttribute(NEW_RESULT_ATTR);
        String name = result.getCompliantMetadata() != null ? result.getCompliantMetadata().getName() : null;
        if (name != null) {
            name = removePrefixAndSuffix(name, "md-", ".xml");
        }
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Validation result.. " + result.toString());
        attr.addFlashAttribute("fileAlias", name);
        attr.addFlashAttribute("msg", result.getMessage());
        attr.addFlashAttribute("error", result.isError());
        attr.addFlashAttribute("signed", result.isSigned());
        // Flash attributes survive the redirect, so the GET listing can show this result's alias,
        // message, error and signed flags once.
        return "redirect:" + URL;
    }

    @RequestMapping(value = SUB_URL_DOWNLOAD + "/{fileName}", method = RequestMethod.GET)
    public void getLastResult(HttpServletResponse response, @PathVariable(FILE_NAME_ATTR) String fileName,
                              @RequestParam(value = "view", required = false) String view) throws IOException {
        // Only the short name comes from the URL. A file is served only if a results-folder entry
        // has exactly this name and passes isLegalToDownload, so a name with separators or ".."
        // matches nothing.
        final String fullName = "md-" + fileName + ".xml";
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Attempting to obtain the file " + fullName);
        File dir = new File(AppConfig.MCEWEB_RESULTS_DIR);
        System.out.println("searching at " + dir);
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                try {
                    return isLegalToDownload(pathname.toPath()) && fullName.equals(pathname.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        if (files != null && files.length > 0) {
            response.setContentType("application/xml");
            // Any view parameter, even an empty one, leaves the XML inline; without it the browser
            // is told to save it as compliant-metadata.xml.
            if (view == null) {
                response.setHeader("Content-Disposition", "attachment; filename=compliant-metadata.xml");
            }
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(files[0]);
                FileCopyUtils.copy(stream, response.getOutputStream());
                response.flushBuffer();
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } else {
            // A missing folder, an unknown name and a filtered-out file all end here.
            throw new ResourceNotFoundException("Illegal file name was entered");
        }
    }

    private static String removePrefixAndSuffix(String input, String prefix, String suffix) {
        // Prefix and suffix are used as regular expressions anchored with \A and \Z, so each is
        // removed only at the start or the end, and the '.' in ".xml" matches any character. E.g.
        // "md-abc.xml" becomes "abc".
        return input.replaceFirst("\\A" + prefix, "").replaceFirst(suffix + "\\Z", "");
    }

    private static boolean isLegalToDownload(Path path) throws IOException {
        // Symbolic links are refused, isRegularFile does not follow links, and hidden files are
        // excluded. isHidden may throw IOException, which the callers print and treat as not
        // downloadable.
        return !Files.isSymbolicLink(path) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && !Files.isHidden(path) && path.getFileName().toString().startsWith("md-")
                && path.toString().endsWith(".xml");
    }
}
