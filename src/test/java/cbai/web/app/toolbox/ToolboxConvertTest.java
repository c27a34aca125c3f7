/*
 * Exercises the toolbox and LLM conversion endpoints through MockMvc in a full Spring Boot
 * context, checking exact or partial response bodies. Each conversion posts a mode, a sub-mode, a
 * project id and source text. Tests that need table definitions first call upload, which stores a
 * one-table JSON definition under PROJECT as an admin user. The dictionary test writes its own
 * word file before converting. One test calls both CreateDataFromSql services directly.
 */
package cbai.web.app.toolbox;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class ToolboxConvertTest {

    /**
     * Serves as the upload's projectId and projectName and as the conversion projectId, so
     * conversions find the uploaded tables under it.
     */
    private static final String PROJECT = "ToolboxConvertTest";

    /**
     * One table with three fields whose logical and physical name pairs drive sqlConvert. The
     * logical name 顧客名カナ starts with 顧客名, which the longer-name test relies on.
     */
    private static final String TABLES = "[{\"tableName\":\"M_CUSTOMER\",\"tableFullName\":\"顧客マスタ\",\"fieldList\":["
            + "{\"fieldName\":\"CUSTOMER_ID\",\"fieldFullName\":\"顧客ID\"},"
            + "{\"fieldName\":\"CUSTOMER_NAME\",\"fieldFullName\":\"顧客名\"},"
            + "{\"fieldName\":\"CUSTOMER_NAME_KANA\",\"fieldFullName\":\"顧客名カナ\"}]}]";

    @Autowired
    private MockMvc mockMvc;

    /**
     * Posts the JSON as a multipart file with method doUpload, dbVer 1 and jdbcDbType Postgre,
     * authenticated as a user with the ADMIN role. Only a 200 status is checked.
     */
    private void upload() throws Exception {
        mockMvc.perform(multipart("/admin/tableAdmin/")
                .file(new MockMultipartFile("file", "tables.json", "application/json", TABLES.getBytes(StandardCharsets.UTF_8)))
                .param("method", "doUpload").param("projectId", PROJECT).param("projectName", PROJECT)
                .param("dbVer", "1").param("jdbcDbType", "Postgre")
                .with(user("admin").roles("ADMIN"))).andExpect(status().isOk());
    }

    /**
     * Sends no user, so the conversion endpoints must answer 200 to anonymous requests. selSubMod
     * picks the variant within a mode, such as java or db naming, or encode or decode.
     */
    private ResultActions convert(String url, String selMod, String subMod, String projectId, String src) throws Exception {
        return mockMvc.perform(post(url).param("selMod", selMod).param("selSubMod", subMod)
                .param("projectId", projectId).param("srcValue", src)).andExpect(status().isOk());
    }

    @Test
    void nameConvert() throws Exception {
        // 加藤太郎 becomes lowerCamel katoTaro for java and upper snake KATO_TARO for db. Each input
        // line is converted separately and the newline is kept.
        convert("/toolbox/convert", "nameConvert", "java", PROJECT, "加藤太郎").andExpect(content().string("katoTaro"));
        convert("/toolbox/convert", "nameConvert", "db", PROJECT, "加藤太郎\n加藤太郎")
                .andExpect(content().string("KATO_TARO\nKATO_TARO"));
    }

    @Test
    void nameConvertDictOnlyLeavesOtherWordsAsWritten() throws Exception {
        // A separate project id keeps the dictionary file, with its single entry 加藤,kato, out of
        // the other tests.
        String project = PROJECT + "Dict";
        Path dict = Path.of("target/test-data/dict", project + ".txt");
        Files.createDirectories(dict.getParent());
        Files.writeString(dict, "加藤,kato\n");
        // With the dict sub-modes only 加藤 is replaced from the file. 太郎 has no entry and stays as
        // written, giving KATO_太郎 and kato太郎.
        convert("/toolbox/convert", "nameConvert", "db_dict", project, "加藤太郎").andExpect(content().string("KATO_太郎"));
        convert("/toolbox/convert", "nameConvert", "java_dict", project, "加藤太郎").andExpect(content().string("kato太郎"));
    }

    @Test
    void sqlConvert() throws Exception {
        upload();
        // Logical table and column names are replaced with the uploaded physical names. Keywords
        // and the literal 1 are unchanged.
        convert("/toolbox/convert", "sqlConvert", "", PROJECT, "SELECT 顧客名 FROM 顧客マスタ WHERE 顧客ID = 1")
                .andExpect(content().string("SELECT CUSTOMER_NAME FROM M_CUSTOMER WHERE CUSTOMER_ID = 1"));
    }

    @Test
    void sqlConvertKeepsLongerNameWhole() throws Exception {
        upload();
        // 顧客名カナ must become CUSTOMER_NAME_KANA whole, not CUSTOMER_NAME followed by カナ. The longer
        // logical name therefore has to match before its prefix.
        convert("/toolbox/convert", "sqlConvert", "", PROJECT, "SELECT 顧客名カナ, 顧客名 FROM 顧客マスタ")
                .andExpect(content().string("SELECT CUSTOMER_NAME_KANA, CUSTOMER_NAME FROM M_CUSTOMER"));
    }

    @Test
    void sqlConvertUnknownProject() throws Exception {
        // Nothing was uploaded under the suffixed id, and the error still comes back as a 200
        // response carrying the message in the body.
        convert("/toolbox/convert", "sqlConvert", "", PROJECT + "None", "SELECT 1")
                .andExpect(content().string("can't find dbinfo with project:" + PROJECT + "None"));
    }

    @Test
    void llmPageGivesQuestion() throws Exception {
        // The page must call /llm/convert from script and preset the projectId field to default,
        // with no login.
        mockMvc.perform(get("/llm/")).andExpect(status().isOk())
                .andExpect(content().string(containsString("fetch('/llm/convert'")))
                .andExpect(content().string(containsString("name=\"projectId\" value=\"default\"")));
        upload();
        // The generated question embeds the table definition, headed by the physical and logical
        // table names.
        convert("/llm/convert", "createTestDataQuestion", "", PROJECT, "SELECT CUSTOMER_NAME FROM M_CUSTOMER")
                .andExpect(content().string(containsString("M_CUSTOMER:顧客マスタ 表定义如下")));
    }

    @Test
    void testDataQuestion() throws Exception {
        upload();
        // Each field is listed as number, logical name and physical name separated by tabs, so the
        // third field reads 3, 顧客名カナ, CUSTOMER_NAME_KANA. The #{id} placeholder survives into the
        // output.
        convert("/toolbox/convert", "createTestDataQuestion", "", PROJECT, "SELECT * FROM M_CUSTOMER WHERE CUSTOMER_ID = #{id}")
                .andExpect(content().string(containsString("3\t顧客名カナ\tCUSTOMER_NAME_KANA")))
                .andExpect(content().string(containsString("#{id}")));
    }

    @Test
    void mybatisParamsReplace() throws Exception {
        // Each ? is filled in order from the Parameters line. 1(Integer) becomes the quoted '1'
        // despite being numeric, while null stays bare.
        convert("/toolbox/convert", "mybatisParamsReplace", "", PROJECT,
                "==>  Preparing: SELECT * FROM T WHERE A = ? AND B = ?\n==> Parameters: 1(Integer), null\n")
                .andExpect(content().string("SELECT * FROM T WHERE A = '1' AND B = null\n"));
        // Two statements in one log come out joined by a dashed separator line. A statement with
        // no ? and an empty Parameters line is returned unchanged.
        convert("/toolbox/convert", "mybatisParamsReplace", "", PROJECT,
                "==>  Preparing: SELECT 1\n==> Parameters: \n==>  Preparing: SELECT ?\n==> Parameters: 2(Integer)\n")
                .andExpect(content().string("SELECT 1\n---------------------------\nSELECT '2'\n"));
    }

    @Test
    void createDataTakesSelectWithoutJoinOrWhere() {
        String sql = "SELECT id, u.name FROM users u";
        // Both CreateDataFromSql classes must accept an aliased SELECT with no JOIN or WHERE. The
        // constructor argument is null, so this input must be handled without it.
        assertDoesNotThrow(() -> new cbai.web.app.toolbox.services.CreateDataFromSql(null).createData(sql));
        assertDoesNotThrow(() -> new cbai.web.app.llm.services.CreateDataFromSql(null).createData(sql));
    }

    @Test
    void base64() throws Exception {
        // A selMod query parameter preselects that option in the page's mode list.
        mockMvc.perform(get("/toolbox/").param("selMod", "base64"))
                .andExpect(content().string(containsString("<option value=\"base64\" selected=\"selected\">")));
        // 你好 is six UTF-8 bytes, which encode to the eight characters 5L2g5aW9. Decoding reverses
        // this.
        convert("/toolbox/convert", "base64", "encode", PROJECT, "你好").andExpect(content().string("5L2g5aW9"));
        convert("/toolbox/convert", "base64", "decode", PROJECT, "5L2g5aW9").andExpect(content().string("你好"));
    }

    @Test
    void jwtDecode() throws Exception {
        // Header and payload are decoded and pretty-printed as JSON under labels such as Payload:.
        // The sig part is not checked.
        convert("/toolbox/convert", "jwt", "", PROJECT, "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjMifQ.sig")
                .andExpect(content().string(containsString("\"alg\" : \"HS256\"")))
                .andExpect(content().string(containsString("Payload:\n{\n  \"sub\" : \"123\"")));
        // The payload contains the URL-safe character _, which must decode to the text a>>?.
        convert("/toolbox/convert", "jwt", "", PROJECT, "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJhPj4_In0.sig")
                .andExpect(content().string(containsString("\"sub\" : \"a>>?\"")));
    }
}
