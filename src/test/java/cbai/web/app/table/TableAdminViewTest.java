/*
 * Exercises the table-definition admin pages and the table view through MockMvc. It covers
 * uploading definitions as JSON, Excel or cache files, exporting them back, importing from a
 * database over JDBC, deleting projects, searching tables and generating source zips. Every admin
 * request goes through admin(), which adds an ADMIN user. Each test puts its own suffix on P, so
 * tests sharing the context don't see each other's projects.
 */
package cbai.web.app.table;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class TableAdminViewTest {

    private static final String P = "TableAdminViewTest";
    /**
     * Two tables for upload: M_USER with the key USER_ID and a commented USER_NAME, and
     * M_USER_ROLE with one numeric key ROLE_ID of scale 0.
     */
    private static final String JSON = "[{\"tableName\":\"M_USER\",\"tableFullName\":\"用户\",\"fieldList\":["
            + "{\"fieldName\":\"USER_ID\",\"fieldFullName\":\"用户ID\",\"type\":\"varchar\",\"len\":\"10\",\"key\":true,\"notNull\":true},"
            + "{\"fieldName\":\"USER_NAME\",\"fieldFullName\":\"用户名\",\"type\":\"varchar\",\"len\":\"50\",\"comment\":\"全名\"}]},"
            + "{\"tableName\":\"M_USER_ROLE\",\"tableFullName\":\"用户角色\",\"fieldList\":["
            + "{\"fieldName\":\"ROLE_ID\",\"fieldFullName\":\"角色ID\",\"type\":\"numeric\",\"len\":\"5\",\"dotLen\":\"0\",\"key\":true}]}]";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ObjectMapper objectMapper;

    private ResultActions admin(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.with(user("admin").roles("ADMIN")));
    }

    /**
     * Uploads one file under projectId with selMod=upload, a project name of 名 plus the id,
     * version v1 and a fixed jdbcDbType.
     */
    private ResultActions upload(String projectId, String fileName, byte[] bytes) throws Exception {
        return admin(multipart("/admin/tableAdmin/").file(new MockMultipartFile("file", fileName, null, bytes))
                .param("method", "doUpload").param("selMod", "upload").param("projectId", projectId)
                .param("projectName", "名" + projectId).param("dbVer", "v1").param("jdbcDbType", "Postgre"));
    }

    private byte[] export(String projectId, String type) throws Exception {
        MockHttpServletRequestBuilder request = get("/admin/tableAdmin/").param("method", "doExport").param("projectId", projectId);
        // A null type sends no type parameter; the round-trip test pairs that export with the
        // .cache file name.
        return admin(type == null ? request : request.param("type", type)).andReturn().getResponse().getContentAsByteArray();
    }

    private ResultActions search(MockHttpSession session, String projectId, String field, String value) throws Exception {
        // Opens the project's table view in the session before posting the search, as a browser
        // would.
        mockMvc.perform(get("/tableView/").param("projectId", projectId).session(session));
        return mockMvc.perform(post("/tableView/").session(session).param("method", "doSearch")
                .param("projectId", projectId).param(field, value));
    }

    @Test
    void uploadListsProjectAndTableViewShowsColumns() throws Exception {
        // The upload answers with the project list, which now shows the id and the name.
        upload(P + "_json", "def.json", JSON.getBytes(StandardCharsets.UTF_8))
                .andExpect(content().string(containsString("<td>" + P + "_json</td>")))
                .andExpect(content().string(containsString("<td>名" + P + "_json</td>")));
        admin(get("/admin/tableAdmin/")).andExpect(content().string(allOf(containsString("<td>" + P + "_json</td>"),
                containsString("<td>v1</td>"), containsString("<td>Postgre</td>"))));

        MockHttpSession session = new MockHttpSession();
        // The view page lists each table as id:name.
        mockMvc.perform(get("/tableView/").param("projectId", P + "_json").session(session))
                .andExpect(content().string(containsString("M_USER_ROLE:用户角色")));
        // m_user equals M_USER apart from case, and the page shows that table's detail even though
        // M_USER_ROLE also contains the text. The detail has the Java name mUser and each column's
        // name, id, Java name and comment.
        search(session, P + "_json", "tableId", "m_user").andExpect(content().string(allOf(
                containsString("<span>M_USER</span> : <span>用户</span> (<span>mUser</span>)"),
                containsString("<td>用户ID</td>"), containsString("<td>USER_ID</td>"), containsString("<td>userId</td>"),
                containsString("<td>全名</td>"))));
        // USER equals no table id but is part of both, so both come back as links and no column
        // table (with its No. header) is shown.
        search(session, P + "_json", "tableId", "USER").andExpect(content().string(allOf(
                containsString(">M_USER:用户</a>"), containsString(">M_USER_ROLE:用户角色</a>"), not(containsString("<th>No.</th>")))));
        // Searching by logical table name also works, and it opens M_USER_ROLE's columns.
        search(session, P + "_json", "tableName", "用户角色").andExpect(content().string(containsString("<td>ROLE_ID</td>")));
        // A project with no loaded tables shows the no-table message.
        mockMvc.perform(get("/tableView/").param("projectId", P + "_none"))
                .andExpect(content().string(containsString("没有该项目的表信息")));
    }

    @Test
    void uploadRefusesOtherTypesAndEmptyFile() throws Exception {
        // A .txt name is refused by its extension, even though the content is valid JSON.
        upload(P + "_bad", "def.txt", JSON.getBytes(StandardCharsets.UTF_8))
                .andExpect(content().string(containsString("请上传xlsx/cache/json格式的SQL设计书")));
        upload(P + "_bad", "def.json", new byte[0]).andExpect(content().string(containsString("文件不能为空")));
        // Neither refused upload created the project.
        admin(get("/admin/tableAdmin/")).andExpect(content().string(not(containsString("<td>" + P + "_bad</td>"))));
    }

    @Test
    void exportedFilesUploadBackToSameTables() throws Exception {
        upload(P + "_src", "def.json", JSON.getBytes(StandardCharsets.UTF_8));
        // The JSON export of the first upload is the reference, with 2 tables.
        JsonNode tables = objectMapper.readTree(export(P + "_src", "json"));
        assertEquals(2, tables.size());
        // Pairs of export type and upload file name; the extension of the file name tells the
        // upload how to read the bytes.
        String[][] types = {{"json", "x.json"}, {"excel", "x.xlsx"}, {null, "x.cache"}};
        for (String[] type : types) {
            // Every format is uploaded into the same _back project. Each pass compares against
            // both tables exactly, so an upload has to replace the project's tables, not add to
            // them.
            upload(P + "_back", type[1], export(P + "_src", type[0]));
            assertEquals(tables, objectMapper.readTree(export(P + "_back", "json")), type[1]);
        }
    }

    @Test
    void deletedProjectLeavesList() throws Exception {
        upload(P + "_del", "def.json", JSON.getBytes(StandardCharsets.UTF_8));
        // sqlConvert swaps the logical names 用户名 and 用户 for USER_NAME and M_USER.
        MockHttpServletRequestBuilder convert = post("/toolbox/convert").param("selMod", "sqlConvert")
                .param("projectId", P + "_del").param("srcValue", "SELECT 用户名 FROM 用户");
        mockMvc.perform(convert).andExpect(content().string("SELECT USER_NAME FROM M_USER"));
        // Delete takes the id in projectIdForDel and answers with the list without that project.
        admin(post("/admin/tableAdmin/").param("method", "doDelete").param("projectIdForDel", P + "_del"))
                .andExpect(content().string(not(containsString("<td>" + P + "_del</td>"))));
        // After deletion, the same conversion finds no tables and gets SqlConvertController's
        // not-found text.
        mockMvc.perform(convert).andExpect(content().string("can't find dbinfo with project:" + P + "_del"));
        admin(get("/admin/tableAdmin/")).andExpect(content().string(not(containsString("<td>" + P + "_del</td>"))));
    }

    @Test
    void jdbcTestAndImportFromDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
        // the application's own connections still see the table.
        String url = "jdbc:h2:mem:" + P + ";DB_CLOSE_DELAY=-1";
        try (Connection conn = DriverManager.getConnection(url, "sa", "pw"); Statement st = conn.createStatement()) {
            // One key column, one NOT NULL decimal, and NOTE, which gets no comment.
            st.execute("CREATE TABLE T_ORDER (ORDER_NO VARCHAR(12) PRIMARY KEY, AMOUNT DECIMAL(10,2) NOT NULL, NOTE VARCHAR(100))");
            st.execute("COMMENT ON TABLE T_ORDER IS '订单'");
            st.execute("COMMENT ON COLUMN T_ORDER.ORDER_NO IS '订单号'");
            st.execute("COMMENT ON COLUMN T_ORDER.AMOUNT IS '金额'");
        }
        // jdbcTest answers OK for a working connection and text starting with NG for an unknown
        // URL scheme.
        admin(post("/admin/tableAdmin/jdbcTest").param("jdbcUrl", url).param("jdbcUser", "sa").param("jdbcPassword", "pw"))
                .andExpect(content().string("OK"));
        admin(post("/admin/tableAdmin/jdbcTest").param("jdbcUrl", "jdbc:none:x").param("jdbcUser", "sa").param("jdbcPassword", "pw"))
                .andExpect(content().string(startsWith("NG")));

        // The import reads schema PUBLIC, where H2 created the table by default, and the list then
        // shows the project name.
        admin(post("/admin/tableAdmin/").param("method", "doJdbcImport").param("projectId", P + "_jdbc").param("projectName", "订单系统")
                .param("dbVer", "").param("jdbcDbType", "Postgre").param("jdbcUrl", url).param("jdbcUser", "sa")
                .param("jdbcPassword", "pw").param("jdbcSchemas", "PUBLIC"))
                .andExpect(content().string(containsString("<td>订单系统</td>")));
        // Column comments become logical names, and AMOUNT's Java name is amount.
        search(new MockHttpSession(), P + "_jdbc", "tableId", "t_order").andExpect(content().string(allOf(
                containsString("<span>T_ORDER</span> : <span>订单</span>"), containsString("<td>订单号</td>"),
                containsString("<td>金额</td>"), containsString("<td>amount</td>"), containsString("<td>NOTE</td>"))));
    }

    @Test
    void generatedSourceZips() throws Exception {
        upload(P + "_gen", "def.json", JSON.getBytes(StandardCharsets.UTF_8));
        MockHttpSession session = new MockHttpSession();
        // Searches M_USER with this session first; both generator requests then reuse the same
        // session.
        search(session, P + "_gen", "tableId", "M_USER");
        // The first generator gives an entity, a mapper class and a mapper XML under com/ex, in
        // that order.
        assertEquals(List.of("com/ex/entity/MUser.java", "com/ex/mapper/MUserMapper.java", "com/ex/mapper/MUserMapper.xml"),
                zipEntries(session, "/tableView/doGenSource"));
        // The JDBC generator gives a DAO and the entity, with the DAO first.
        assertEquals(List.of("com/ex/dao/MUserDao.java", "com/ex/entity/MUser.java"), zipEntries(session, "/tableView/doGenJDBCSource"));
    }

    /**
     * Posts to url and returns the entry names in zip order; the JSON answer must have ret 0 and
     * carry the zip as Base64 in fileBase64.
     */
    private List<String> zipEntries(MockHttpSession session, String url) throws Exception {
        String json = mockMvc.perform(post(url).session(session).param("projectId", P + "_gen").param("tableId", "M_USER")
                .param("jdbcDbType", "Postgre").param("basePkg", "com.ex")).andReturn().getResponse().getContentAsString();
        Map<?, ?> map = objectMapper.readValue(json, Map.class);
        assertEquals(0, map.get("ret"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode((String) map.get("fileBase64"))))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
