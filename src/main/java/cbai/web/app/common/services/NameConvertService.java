/*
 * Supplies one MorphemHelper per project ID and caches it in a synchronized map for the life of
 * the service. A non-empty ID builds the helper from the dictionary file <projectId>.txt in the
 * dictionary directory; an empty ID uses the no-argument constructor. readDictList and
 * saveDictList use that same file path. Saving does not remove the cached helper, so a helper
 * already built keeps the dictionary it was made with.
 */
package cbai.web.app.common.services;

import cbai.util.FileUtil;
import cbai.util.StringUtils;
import cbai.util.morphem.MorphemHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NameConvertService {

    /** 词典格纳目录 */
    @Value("${toolbox.dict-dir}")
    private String dictDir;

    /** 缓存集合 */
    private Map<String, MorphemHelper> holder = Collections.synchronizedMap(new HashMap<>());

    /**
     * 转换工具实例取得
     * 
     * @param projectId 项目ID
     * @return MorphemHelper
     */
    public MorphemHelper loadMorphemHelper(String projectId) {
        // A hit returns the existing helper without reading the dictionary file again.
        if (holder.containsKey(projectId)) {
            return holder.get(projectId);
        }

        MorphemHelper morphemHelper = null;
        if (StringUtils.isNotEmpty(projectId)) {
            List<String[]> dictList = readDictList(projectId);
            morphemHelper = new MorphemHelper(dictList);
        } else {
            morphemHelper = new MorphemHelper();
        }

        // The helper built for an empty ID is cached under that key too, so it is built only once.
        holder.put(projectId, morphemHelper);

        return morphemHelper;
    }
    
    /**
     * 识字表文件读取
     * 
     * @param projectId
     * @return 识字表列表
     */
    public List<String[]> readDictList(String projectId) {
        File dictFile = new File(dictDir, projectId + ".txt");
        return MorphemHelper.readExtendDic(dictFile.getAbsolutePath());
    }
    
    /**
     * 识字表文件保存
     * 
     * @param projectId
     * @param dictToSave
     * @return boolean true:成功
     */
    public boolean saveDictList(String projectId, String dictToSave) {
        File dictFile = new File(dictDir, projectId + ".txt");
        return FileUtil.writeString(dictFile, dictToSave);
    }
}
