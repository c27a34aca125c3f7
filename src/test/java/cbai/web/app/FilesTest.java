/*
 * Drives the shared-file download pages and the file conversion page through MockMvc against the
 * real toolbox.shared-dir folder. Uploads and deletions run as an ADMIN user, while listing and
 * downloading run anonymously. File ids are the Base64 text of the UTF-8 file name. Each test
 * removes or rewrites its project folder first, so leftovers from an earlier run don't change the
 * result.
 */
package cbai.web.app;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

@SpringBootTest
@AutoConfigureMockMvc
class FilesTest {

    /**
     * Project id, and also the folder name under sharedDir; the image test appends _img so it has
     * its own folder.
     */
    private static final String P = "FilesTest";
    private static final byte[] DATA = "共享内容".getBytes(StandardCharsets.UTF_8);
    /**
     * Download id for 说明.txt: the Base64 text of its UTF-8 bytes, which the list, download and
     * delete requests all use.
     */
    private static final String ID = Base64.getEncoder().encodeToString("说明.txt".getBytes(StandardCharsets.UTF_8));

    @Autowired
    private MockMvc mockMvc;
    @Value("${toolbox.shared-dir}")
    private String sharedDir;

    /**
     * Builds the multipart part under the parameter name file, with the same file name and content
     * on every call.
     */
    private MockMultipartFile file() {
        return new MockMultipartFile("file", "说明.txt", "text/plain", DATA);
    }

    @Test
    void adminUploadsListsDownloadsAndDeletes() throws Exception {
        // Starts from an empty project folder so the first upload can't hit the already-exists
        // message.
        FileSystemUtils.deleteRecursively(new File(sharedDir, P));
        // A successful upload redirects back to that project's list.
        mockMvc.perform(multipart("/download/").file(file()).param("method", "doUpload").param("projectId", P)
                .with(user("admin").roles("ADMIN"))).andExpect(redirectedUrl("/download/?projectId=" + P));
        mockMvc.perform(get("/download/").param("projectId", P)).andExpect(content().string(containsString(">说明.txt</a>")));
        // The downloaded bytes must equal the uploaded ones, byte for byte.
        byte[] body = mockMvc.perform(get("/download/").param("method", "doDownload").param("projectId", P).param("id", ID))
                .andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(DATA, body);

        // Uploading the same name again is refused with the already-exists message instead of
        // replacing the file.
        mockMvc.perform(multipart("/download/").file(file()).param("method", "doUpload").param("projectId", P)
                .with(user("admin").roles("ADMIN"))).andExpect(content().string(containsString("文件已经存在!说明.txt")));
        // Delete takes the id in fileIdForDel and, like upload, redirects to the list, which then
        // no longer names the file.
        mockMvc.perform(post("/download/").param("method", "doDelete").param("projectId", P).param("fileIdForDel", ID)
                .with(user("admin").roles("ADMIN"))).andExpect(redirectedUrl("/download/?projectId=" + P));
        mockMvc.perform(get("/download/").param("projectId", P)).andExpect(content().string(not(containsString("说明.txt"))));
    }

    @Test
    void imageDownloadOpensInline() throws Exception {
        // An upper-case .PNG name must still give image/png with an inline disposition, so a
        // browser shows the image instead of saving it.
        File image = new File(sharedDir, P + "_img/图.PNG");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), DATA);
        mockMvc.perform(get("/download/").param("method", "doDownload").param("projectId", P + "_img")
                .param("id", Base64.getEncoder().encodeToString("图.PNG".getBytes(StandardCharsets.UTF_8))))
                .andExpect(header().string("Content-Type", "image/png")).andExpect(header().string("Content-Disposition", startsWith("inline;")));
    }

    @Test
    void anonymousUploadIsRefusedAndDotDotProjectIsNotServed() throws Exception {
        FileSystemUtils.deleteRecursively(new File(sharedDir, P));
        // Without the ADMIN user the upload ends on the error text, and the next check confirms
        // that no file was written.
        mockMvc.perform(multipart("/download/").file(file()).param("method", "doUpload").param("projectId", P))
                .andExpect(content().string(containsString("系统异常")));
        assertFalse(new File(new File(sharedDir, P), "说明.txt").exists());

        // Puts a real file in the project folder, so an empty body below comes from the project id
        // with .. and not from a missing file.
        new File(sharedDir, P).mkdirs();
        Files.write(new File(new File(sharedDir, P), "说明.txt").toPath(), DATA);
        byte[] body = mockMvc.perform(get("/download/").param("method", "doDownload").param("projectId", "../shared/" + P)
                .param("id", ID)).andReturn().getResponse().getContentAsByteArray();
        assertEquals(0, body.length);
    }

    @Test
    void fileConvertGivesZipToDownload() throws Exception {
        // The same session goes with all three requests. The download request names no file or
        // project, so it depends on what the upload left in this session.
        MockHttpSession session = new MockHttpSession();
        mockMvc.perform(get("/fileconvert/").param("projectId", P).session(session))
                .andExpect(content().string(containsString(">テスト１</option>")));
        // Operation 1 turns the uploaded text into TEST, which the page shows in a pre block next
        // to a link for downloading the result.
        mockMvc.perform(multipart("/fileconvert/").file(file()).param("method", "doUpload").param("projectId", P)
                .param("operationId", "1").session(session))
                .andExpect(content().string(containsString("<a href=\"/fileconvert/?method=doDownload\">fileconvert")))
                .andExpect(content().string(containsString("<pre>TEST</pre>")));
        byte[] zip = mockMvc.perform(get("/fileconvert/").param("method", "doDownload").session(session))
                .andReturn().getResponse().getContentAsByteArray();
        // Only the first zip entry is read and checked.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("Test.txt", in.getNextEntry().getName());
            assertEquals("TEST", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An empty upload without a session is turned away with the empty-file message.
        mockMvc.perform(multipart("/fileconvert/").file(new MockMultipartFile("file", "a.txt", null, new byte[0]))
                .param("method", "doUpload").param("projectId", P)).andExpect(content().string(containsString("文件不能为空")));
    }
}
