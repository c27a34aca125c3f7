/*
 * Serves /toolbox/convert when selMod is nameConvert and turns each line of the posted text into a
 * database or Java name. It loads the project's MorphemHelper through NameConvertService, splits
 * every line into words and joins them. Any exception is logged, and its message becomes the
 * response text.
 */
package cbai.web.app.toolbox.controller;

import cbai.util.EntityUtil;
import cbai.util.morphem.MorphemHelper;
import cbai.web.app.common.services.NameConvertService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("toolbox")
@RestController
public class NameConvertController {
    private static final Logger log = LoggerFactory.getLogger(NameConvertController.class);

    @Autowired
    private NameConvertService nameConvertService;

    /**
     * Chosen by selMod=nameConvert. Each input line gives one output line: "db" and "db_dict" join
     * the words upper-case with "_", "java" and "java_dict" give lowerCamel. The "_dict" sub-modes
     * take the project dictionary only and leave the rest as written.
     */
    @PostMapping(value = "/convert", params = "selMod=nameConvert")
    public String convert(@RequestParam String srcValue
            , @RequestParam String selSubMod, @RequestParam("projectId") String projectId) {
        String output = "";
        try {
            log.debug("selSubMod: {} , input:{}", selSubMod, srcValue);
            MorphemHelper morphemHelper = nameConvertService.loadMorphemHelper(projectId);
            boolean dictOnly = selSubMod.endsWith("_dict");
            List<String> outLines = new ArrayList<>();
            // The -1 limit keeps trailing empty strings, and both \r\n and \n count as breaks. For
            // example, "A\r\nB\n" gives the three lines A, B and an empty one, so the output also
            // ends with an empty line.
            for (String line : srcValue.split("\\r?\\n", -1)) {
                // Every mode first builds the upper-case underscore form; the java sub-modes then
                // derive their name from that form, so all modes share one word split.
                String dbName = String.join("_", morphemHelper.toWords(line, dictOnly)).toUpperCase();
                outLines.add(selSubMod.startsWith("java") ? EntityUtil.getJavaNameFromDbName(dbName, true) : dbName);
            }
            // Output lines are always joined with \n, whatever breaks the input used.
            output = String.join("\n", outLines);
        } catch (Exception e) {
            log.error("nameConvert", e);
            output = e.getMessage();
        }
        log.debug("output:" + output);
        return output;
    }

}
