/*
 * Loads bundled static pages with MockMvc and checks that each returns 200 and contains a marker
 * string. It also checks that the terser script the minifier page references is served from
 * webjars.
 */
package cbai.web.app;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class StaticPagesTest {

    /**
     * Full webjar path of the terser bundle with its version, so it has to match the version of
     * the dependency.
     */
    private static final String TERSER = "/webjars/terser/5.19.2/dist/bundle.min.js";

    @Autowired
    private MockMvc mockMvc;

    private void expectPage(String url, String part) throws Exception {
        mockMvc.perform(get(url)).andExpect(status().isOk()).andExpect(content().string(containsString(part)));
    }

    @Test
    void js2minLoadsTerser() throws Exception {
        expectPage("/other/js2min/packer.htm", "<script src=\"" + TERSER + "\">");
        mockMvc.perform(get(TERSER)).andExpect(status().isOk());
    }

    @Test
    void jsonFormat() throws Exception {
        // Marker showing that the page formats JSON by parsing and re-stringifying it.
        expectPage("/other/jsonformat/index.htm", "JSON.stringify(JSON.parse(");
    }

    @Test
    void har2seq() throws Exception {
        expectPage("/other/har2seq/index.html", "<svg id=\"seq\"");
    }
}
