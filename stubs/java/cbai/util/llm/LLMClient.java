/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.llm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Client for an OpenAI-style chat-completions endpoint. */
public class LLMClient {

    private static final Logger log = LoggerFactory.getLogger(LLMClient.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String apiUrl;
    private final String model;
    private final String apiKey;

    public LLMClient(String apiUrl, String model, String apiKey) {
        this.apiUrl = apiUrl;
        this.model = model;
        this.apiKey = apiKey;
    }

    /** The request JSON: the model and one user message per question. */
    public String createRequestBody(String... questions) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("model", model);
        ArrayNode messages = root.putArray("messages");
        for (String q : questions) {
            messages.addObject().put("role", "user").put("content", q);
        }
        return root.toString();
    }

    /** POSTs the body; succeeds with choices[0].message.content, fails with the error text. */
    public LLMResult sendBody(String body) {
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(apiUrl))
                    .timeout(Duration.ofMinutes(5))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            if (apiKey != null && !apiKey.isEmpty()) {
                req.header("Authorization", "Bearer " + apiKey);
            }
            HttpResponse<String> res = client.send(req.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() / 100 != 2) {
                return new LLMResult(false, res.statusCode() + " " + res.body());
            }
            String content = MAPPER.readTree(res.body()).path("choices").path(0).path("message")
                    .path("content").asText();
            return new LLMResult(true, content);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            String error = "LLM call to " + apiUrl + " failed: " + e;
            log.warn(error);
            return new LLMResult(false, error);
        }
    }
}
