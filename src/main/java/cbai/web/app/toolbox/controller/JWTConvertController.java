/*
 * Decodes a JWT for the toolbox convert endpoint when selMod is jwt. The token is split at its two
 * periods, and the header and payload are each Base64URL-decoded and pretty-printed as JSON. Both
 * are returned under labels as plain text, while the third part is split off but never decoded.
 * Errors become text in the response instead of HTTP errors.
 */
package cbai.web.app.toolbox.controller;

import cbai.web.exception.AppException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("toolbox")
@RestController
public class JWTConvertController {
    private static final Logger log = LoggerFactory.getLogger(JWTConvertController.class);

    private final ObjectMapper objectMapper;


    /**
     * Finds the periods by index instead of String.split so that empty parts survive and the exact
     * count is checked; for example "a.b.c" gives ["a","b","c"] and "a..c" gives an empty middle
     * part.
     */
    static String[] splitToken(String token) {
        if (token == null) {
            throw new AppException("The token is null.");
        }

        char delimiter = '.';
        int firstPeriodIndex = token.indexOf(delimiter);
        if (firstPeriodIndex == -1) {
            throw wrongNumberOfParts(0);
        }

        int secondPeriodIndex = token.indexOf(delimiter, firstPeriodIndex + 1);
        if (secondPeriodIndex == -1) {
            throw wrongNumberOfParts(2);
        }

        // A third period means four or more parts, so the token is rejected rather than having the
        // extra text folded into the signature.
        if (token.indexOf(delimiter, secondPeriodIndex + 1) != -1) {
            throw wrongNumberOfParts("> 3");
        }

        String[] parts = new String[3];
        parts[0] = token.substring(0, firstPeriodIndex);
        parts[1] = token.substring(firstPeriodIndex + 1, secondPeriodIndex);
        parts[2] = token.substring(secondPeriodIndex + 1);

        return parts;
    }
    private static AppException wrongNumberOfParts(Object partCount) {
        return new AppException(String.format("The token was expected to have 3 parts, but got %s.", partCount));
    }


    /**
     * Re-indents any JSON value. Text that is not JSON comes back unchanged, so the decoded part
     * is still shown.
     */
    private String formatJson(String json) {
        try {
            Object jsonObject = objectMapper.readValue(json, Object.class);
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
        } catch (Exception e) {
            log.error("Error formatting JSON", e);
            return json;
        }
    }

    /**
     * Decodes both the URL-safe and the standard Base64 alphabet. An error is appended to this part
     * only, and the other part is still shown.
     */
    private String decodePart(String partName, String part) {
        StringBuilder sb = new StringBuilder();
        sb.append(partName).append(":");
        try {
            // Mapping + and / to - and _ lets the one URL decoder accept both alphabets. The Java
            // decoder also accepts segments without = padding, as JWT parts usually are.
            String decoded = new String(Base64.getUrlDecoder().decode(part.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
            sb.append("\n").append(formatJson(decoded));
        } catch (Exception e) {
            log.error("jwt", e);
            sb.append("\n Error:").append(e.getMessage());
        }
        return sb.toString();
    }

    @PostMapping(value = "/convert", params = "selMod=jwt")
    public String convert(@RequestParam(value = "srcValue", required = true) String srcValue
            , @RequestParam("projectId") String projectId) {
        StringBuilder sb = new StringBuilder();
        try {
            // the token itself is a credential and is not written to the log
            log.debug("input length:" + (srcValue == null ? 0 : srcValue.length()));
            srcValue = srcValue.trim();
            // A + in a form-encoded body arrives as a space, so spaces are turned back into +.
            // This runs after trim, so spaces at either end are dropped rather than converted.
            srcValue = srcValue.replace(' ', '+');
            // parts[2], the signature, is neither decoded nor verified.
            String[] parts = splitToken(srcValue);
            sb.append(decodePart("Header", parts[0]));
            sb.append("\n\n");
            sb.append(decodePart("Payload", parts[1]));
        } catch (Exception e) {
            log.error("jwt", e);
            // Reaches here for errors outside decodePart, such as a token without exactly two
            // periods. The message is appended after any output built so far.
            sb.append("\n Error:").append(e.getMessage());
        }
        log.debug("output:"+ sb.toString());
        return sb.toString();
    }

    /**
     * Spring injects the ObjectMapper through this constructor, and only formatJson uses it.
     */
    public JWTConvertController(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}
