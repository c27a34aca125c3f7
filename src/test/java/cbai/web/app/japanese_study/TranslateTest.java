/*
 * Static setup has to finish before the context exists, because llmUrl reads the server's port
 * when Spring registers the property. This extra property also gives the class its own application
 * context, apart from the one TranslateNoLlmTest shares. The translate helper is used by
 * TranslateNoLlmTest as well.
 */
package cbai.web.app.japanese_study;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.sun.net.httpserver.HttpServer;

import llm.LlmStandIn;

/** Translation through the LLM stand-in (stubs/llm), started on a free port before the context. */
@SpringBootTest
@AutoConfigureMockMvc
class TranslateTest {

    private static final HttpServer LLM;

    static {
        try {
            // Port 0 asks for any free port; the actual port is read later from getAddress().
            LLM = LlmStandIn.start(0);
        } catch (IOException e) {
            // A static initializer can't throw a checked exception, so the failure is rethrown
            // unchecked and class loading fails.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void llmUrl(DynamicPropertyRegistry registry) {
        // The supplier runs when the context starts, after the server is already up.
        registry.add("toolbox.llm.apiUrl",
                () -> "http://localhost:" + LLM.getAddress().getPort() + "/v1/chat/completions");
    }

    @Autowired
    private MockMvc mockMvc;

    /**
     * Package-visible and static, so TranslateNoLlmTest posts its request the same way.
     */
    static ResultActions translate(MockMvc mockMvc, String text, String from, String to) throws Exception {
        return mockMvc.perform(post("/japaneseStudy/translate").param("inputText", text).param("from", from)
                .param("to", to));
    }

    @Test
    void longTextComesBackInOrderWithoutThinking() throws Exception {
        mockMvc.perform(get("/japaneseStudy/")).andExpect(content().string(containsString("/japaneseStudy/translate")));
        // Each line is its marker plus 1000 kana at 3 UTF-8 bytes each: 1003 × 3 = 3009 bytes.
        // Three lines and two newlines make 9029 bytes, above the 4096 the assert requires.
        String[] lines = { "一行目" + "あ".repeat(1000), "二行目" + "い".repeat(1000), "三行目" + "う".repeat(1000) };
        String input = String.join("\n", lines);
        assertTrue(input.getBytes(StandardCharsets.UTF_8).length > 4096);
        // The answer keeps the line order, with each line carrying the server's prefix and a
        // trailing newline, and data holds nothing else.
        translate(mockMvc, input, "ja", "zh").andExpect(jsonPath("$.ret").value(0)).andExpect(jsonPath("$.data")
                .value("[stand-in] " + lines[0] + "\n[stand-in] " + lines[1] + "\n[stand-in] " + lines[2] + "\n"));
    }

    @Test
    void unsupportedDirection() throws Exception {
        // ja to en is not a supported direction and fails with ret -1.
        translate(mockMvc, "こんにちは", "ja", "en").andExpect(jsonPath("$.ret").value(-1))
                .andExpect(jsonPath("$.msg").value("不支持的翻译"));
    }
}
