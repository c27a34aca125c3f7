/*
 * Service contract that lists the conversion operations a form can select and converts an input
 * file, given an output directory, into a returned file.
 */
package cbai.web.app.fileconvert.services;

import cbai.web.app.common.dto.OptionDto;
import cbai.web.app.fileconvert.form.FileConvertForm;

import java.io.File;
import java.util.List;

public interface IFileConvertService {
    /**
     * 获取所有操作说明DTO
     */
    public List<OptionDto> getOperations(FileConvertForm form);

    /**
     * 执行文件转换
     */
    public File execute(FileConvertForm form, File outDir, File inputFile);
}
