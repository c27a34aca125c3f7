/*
 * Checks the Japanese study page and the translate endpoint when the LLM can't be reached, reusing
 * TranslateTest.translate to post the request.
 */
package cbai.web.app.japanese_study;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The shared context's LLM URL points at a closed port: the page has no translation part, and the
 * translation answers 大模型初期化失败.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TranslateNoLlmTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void noLlm() throws Exception {
        // With no LLM, the page leaves out any reference to the translate endpoint.
        mockMvc.perform(get("/japaneseStudy/"))
                .andExpect(content().string(not(containsString("/japaneseStudy/translate"))));
        // The endpoint answers in the same JSON shape, with ret -1 and the init-failure message in
        // msg.
        TranslateTest.translate(mockMvc, "こんにちは", "ja", "zh").andExpect(jsonPath("$.ret").value(-1))
                .andExpect(jsonPath("$.msg").value("大模型初期化失败"));
    }
}
