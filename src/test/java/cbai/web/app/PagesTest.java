/*
 * Covers the home page menus, login, the admin pages for external menus, the Japanese reading page
 * and the error view through MockMvc. The home test writes the common menu file into
 * toolbox.config-dir and clears ExternalMenusService's commonMenus field by reflection before and
 * after, so other tests in the same context are not affected. Admin requests carry an ADMIN user,
 * and the rest are anonymous.
 */
package cbai.web.app;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import cbai.web.app.common.services.ExternalMenusService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class PagesTest {

    /**
     * Project id prefix; the home test adds a suffix, and the saved-menu and error tests use it
     * alone.
     */
    private static final String P = "PagesTest";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ExternalMenusService externalMenusService;
    @Value("${toolbox.config-dir}")
    private String configDir;
    @Value("${toolbox.external-menus-dir}")
    private String externalMenusDir;

    @Test
    void homeShowsBuiltInCommonAndProjectMenus() throws Exception {
        File menuFile = new File(configDir, "menu.json");
        menuFile.getParentFile().mkdirs();
        // A one-entry common menu file; its URL is counted later to see how often the common menu
        // shows.
        Files.write(menuFile.toPath(), "[{\"text\":\"团队Wiki\",\"url\":\"http://wiki.test/\",\"comment\":\"c\"}]".getBytes(StandardCharsets.UTF_8));
        // the common menus are read once per application; this context may have read them already
        ReflectionTestUtils.setField(externalMenusService, "commonMenus", null);
        try {
            String html = mockMvc.perform(get("/").param("projectId", P + "_home")).andReturn().getResponse().getContentAsString();
            // split gives one more piece than there are <li> tags, as long as the page doesn't end
            // in one. So the count means 15 list items in all.
            assertEquals(15, html.split("<li>").length - 1);
            assertTrue(html.contains("<a href=\"/toolbox/?selMod=jwt\">JWT Payload 解码</a>")
                    && html.contains("<a href=\"/download/\">文件下载</a>") && html.contains("<a href=\"http://wiki.test/\">团队Wiki</a>"));
            // With the project-menus folder present, a projectId that contains .. must still leave
            // the common menu URL on the page exactly once.
            new File(externalMenusDir).mkdirs();
            html = mockMvc.perform(get("/").param("projectId", "../config/menu")).andReturn().getResponse().getContentAsString();
            assertEquals(1, html.split("http://wiki.test/").length - 1);
        } finally {
            // Removes the file and clears the field again, so later tests in this context don't
            // see the test menu.
            menuFile.delete();
            ReflectionTestUtils.setField(externalMenusService, "commonMenus", null);
        }
    }

    @Test
    void loginAndAdminPages() throws Exception {
        // Anonymous requests to admin pages redirect to the login page.
        mockMvc.perform(get("/admin/tableAdmin/")).andExpect(redirectedUrl("http://localhost/login"));
        mockMvc.perform(get("/admin/externalMenus/detail")).andExpect(redirectedUrl("http://localhost/login"));
        mockMvc.perform(get("/login")).andExpect(content().string(containsString("<input type=\"password\" name=\"password\">")));
        // The admin user with password admin logs in and is sent to /. A wrong password goes to
        // /login?error, where the page shows the error text.
        mockMvc.perform(formLogin().user("admin").password("admin")).andExpect(redirectedUrl("/")).andExpect(authenticated());
        mockMvc.perform(formLogin().user("admin").password("wrong")).andExpect(redirectedUrl("/login?error"))
                .andExpect(unauthenticated());
        mockMvc.perform(get("/login").param("error", "")).andExpect(content().string(containsString("用户名或密码错误")));
    }

    @Test
    void savedExternalMenusShowOnProjectHome() throws Exception {
        // add returns the form with a new row 0 ready to fill.
        mockMvc.perform(post("/admin/externalMenus/detail").param("method", "add").param("projectId", P)
                .with(user("admin").roles("ADMIN")))
                .andExpect(content().string(containsString("name=\"externalMenuList[0].url\"")));
        // moveDown on selected row 0 swaps the two posted rows, so row 0 now holds B.
        mockMvc.perform(post("/admin/externalMenus/detail").param("method", "moveDown").param("projectId", P)
                .param("selectedRowIndex", "0").param("externalMenuList[0].text", "A").param("externalMenuList[1].text", "B")
                .with(user("admin").roles("ADMIN")))
                .andExpect(content().string(containsString("name=\"externalMenuList[0].text\" value=\"B\"")));
        // the selection stays on a row that was deleted last
        mockMvc.perform(post("/admin/externalMenus/detail").param("method", "moveUp").param("projectId", P)
                .param("selectedRowIndex", "1").param("externalMenuList[0].text", "A")
                .with(user("admin").roles("ADMIN")))
                .andExpect(content().string(containsString("name=\"externalMenuList[0].text\" value=\"A\"")));
        // Saves one filled row and one row with empty text; the detail page and the home page then
        // show the filled row's URL, text and comment.
        mockMvc.perform(post("/admin/externalMenus/detail").param("method", "save").param("projectId", P)
                .param("externalMenuList[0].text", "需求文档").param("externalMenuList[0].url", "http://docs.test/req")
                .param("externalMenuList[0].comment", "说明").param("externalMenuList[1].text", "")
                .with(user("admin").roles("ADMIN")));
        mockMvc.perform(get("/admin/externalMenus/detail").param("projectId", P).with(user("admin").roles("ADMIN")))
                .andExpect(content().string(containsString("value=\"http://docs.test/req\"")));
        mockMvc.perform(get("/").param("projectId", P))
                .andExpect(content().string(containsString("<a href=\"http://docs.test/req\">需求文档</a> <span>说明</span>")));
    }

    @Test
    void japaneseReading() throws Exception {
        // Each word comes back as ruby markup, with kana above it and the Latin reading in small
        // text after it.
        mockMvc.perform(post("/japaneseStudy/").param("japaneseInput", "日本語を勉強します"))
                .andExpect(content().string(allOf(containsString("<span>日本語</span><rt>にほんご</rt></ruby><small>(nihongo)</small>"),
                        containsString("<rt>べんきょう</rt>"), containsString("(benkyo)"))));
        // Empty input gives the prompt message instead of a reading.
        mockMvc.perform(post("/japaneseStudy/").param("japaneseInput", ""))
                .andExpect(content().string(containsString("请输入要翻译的文本")));
    }

    @Test
    void controllerExceptionShowsErrorView() throws Exception {
        // An id of %%% makes the download request fail, and the failure is rendered by the error
        // view with its title and a generic message.
        mockMvc.perform(get("/download/").param("method", "doDownload").param("projectId", P).param("id", "%%%"))
                .andExpect(content().string(allOf(containsString("<title>错误</title>"), containsString("<p>系统异常</p>"))));
    }
}
