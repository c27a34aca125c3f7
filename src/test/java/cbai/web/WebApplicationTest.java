/*
 * Starts the full Spring context with MockMvc and checks that IndexController was created and
 * injected; the test fails if any bean in the context cannot be built.
 */
package cbai.web;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import cbai.web.app.IndexController;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
@AutoConfigureMockMvc
class WebApplicationTest {

    @Autowired
    private IndexController indexController;

    @Test
    void contextLoads() {
        assertNotNull(indexController);
    }
}
