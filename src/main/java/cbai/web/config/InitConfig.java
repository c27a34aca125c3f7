/*
 * On every context refresh, creates the dictionary directory, the shared directory and a
 * subdirectory for the default project inside the shared one. Because each creation is guarded by
 * an existence check, repeated refresh events leave existing directories untouched. The results of
 * mkdirs are not checked.
 */
package cbai.web.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class InitConfig {
    @Value("${toolbox.dict-dir}")
    private String dictDir;
    @Value("${toolbox.shared-dir}")
    private String sharedDir;
    @Value("${toolbox.default-project-id}")
    private String defaultProjectId;

    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        List<String> files = new ArrayList<>();
        files.add(dictDir);
        files.add(sharedDir);
        for (String fileName : files) {
            File file = new File(fileName);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // This runs after the loop so that the shared directory is already in place; mkdirs would
        // also create it if missing.
        File projectDir = new File(sharedDir, defaultProjectId);
        if (!projectDir.exists()) {
            projectDir.mkdirs();
        }
    }
}
