/*
 * Registers placeholder implementations of three service interfaces. Each one is created only when
 * the application defines no other bean of that interface, so a real implementation takes
 * precedence simply by existing. They do no real work: the index hook does nothing, the SQL
 * converter hands back a NormalSqlConverter whose prepareLines returns null, and the file
 * conversion writes a fixed test file and offers two fixed options.
 */
package cbai.web.config;

import cbai.util.FileUtil;
import cbai.util.db.define.TableBean;
import cbai.util.sqlconvert.NormalSqlConverter;
import cbai.util.sqlconvert.SqlConverterAbstract;
import cbai.web.app.common.dto.MenuDto;
import cbai.web.app.common.dto.OptionDto;
import cbai.web.app.common.services.IIndexService;
import cbai.web.app.fileconvert.form.FileConvertForm;
import cbai.web.app.fileconvert.services.IFileConvertService;
import cbai.web.app.toolbox.services.ISqlConvertLoadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DefaultImplConfig {
    @Bean
    @ConditionalOnMissingBean(IIndexService.class)
    public IIndexService indexService() {
        // Leaves the menu list exactly as it was passed in.
        return new IIndexService() {
            @Override
            public void execute(String projectId, List<MenuDto> menuList) {
            }
        };
    }

    @Bean
    @ConditionalOnMissingBean(ISqlConvertLoadService.class)
    public ISqlConvertLoadService sqlConvertLoadService() {
        return new ISqlConvertLoadService() {
            @Override
            public SqlConverterAbstract execute(String projectId, List<TableBean> tableList) {
                // Each call builds a new converter over the given tables, with prepareLines
                // answering null for any input.
                return new NormalSqlConverter(tableList) {
                    public Map<String, String> prepareLines(List<String> lines) {
                        return null;
                    }
                };
            }
        };
    }

    @Bean
    @ConditionalOnMissingBean(IFileConvertService.class)
    public IFileConvertService fileConvertService() {
        return new IFileConvertService() {
            @Override
            public File execute(FileConvertForm form, File outDir, File file) {
                // The log text is always "TEST", and the output directory is created first if
                // missing so that the file write has somewhere to go.
                form.setOutLog("TEST");
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                // Test.txt is overwritten on each call, and the directory itself, not the file, is
                // returned.
                FileUtil.writeString(new File(outDir, "Test.txt"), "TEST");

                return outDir;
            }

            @Override
            public List<OptionDto> getOperations(FileConvertForm form) {
                List<OptionDto> options = new ArrayList<>();
                // The same two options are offered no matter what the form holds.
                options.add(new OptionDto("1", "テスト１"));
                options.add(new OptionDto("2", "テスト２"));
                return options;
            }
        };
    }
}
