/*
 * Handles toolbox convert requests whose selMod is base64. It encodes or decodes the trimmed input
 * as UTF-8 according to selSubMod, and returns the result, or the exception message, as the
 * response body.
 */
package cbai.web.app.toolbox.controller;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("toolbox")
@RestController
public class Base64ConvertController {
    private static final Logger log = LoggerFactory.getLogger(Base64ConvertController.class);


    /**
     * A selSubMod other than encode or decode leaves the output as an empty string.
     */
    @PostMapping(value = "/convert", params = "selMod=base64")
    public String convert(@RequestParam String srcValue
            , @RequestParam String selSubMod ,@RequestParam("projectId") String projectId) {
        String output = "";
        try {
            log.debug("selSubMod: {selSubMod} , input:{}" , selSubMod ,  srcValue);
            // Trimming first keeps surrounding whitespace out of the encoded text and away from
            // the basic decoder, which rejects it.
            srcValue = srcValue.trim();
            if("encode".equals(selSubMod)) {
                output = Base64.getEncoder().encodeToString(srcValue.getBytes("UTF-8"));
            } else if("decode".equals(selSubMod)) {

                // The basic decoder rejects URL-safe characters and line breaks, so such input
                // ends in the catch block and its message becomes the output.
                byte[] decodedBytes = Base64.getDecoder().decode(srcValue);
                output = new String(decodedBytes, "UTF-8");
            }

        } catch (Exception e) {
            log.error("base64", e);
            output = e.getMessage();
        }
        log.debug("output:" + output);
        return output;
    }

}
