/*
 * Renders the toolbox page. It passes the selected mode, the project id and the list of tool modes
 * with their sub-options to the toolbox/index view. The base64, jwt, mybatisParamsReplace and
 * createTestDataQuestion keys match the selMod values the convert handlers above are mapped on.
 */
package cbai.web.app.toolbox.controller;

import cbai.web.app.common.dto.OperationDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("toolbox")
public class ToolboxController {

    /**
     * Spring fails at startup if this property has no value. When it is true, the db and java
     * sub-options are left out and only the dictionary variants are offered.
     */
    @Value("${toolbox.nameConvert.dict-only}")
    private Boolean dictOnly;

    @GetMapping("/")
    public String index(Model model, @RequestParam(required = false, defaultValue = "nameConvert") String selMod
            , @RequestParam(value = "projectId", required = false, defaultValue = "${toolbox.default-project-id}") String projectId) {
        setModeList(model);
        model.addAttribute("selMod", selMod);
        model.addAttribute("projectId", projectId);
        return "toolbox/index";
    }

    private void setModeList(Model model) {
        List<OperationDto> modeList = new ArrayList<>();

        OperationDto option = new OperationDto("nameConvert","论理名转换物理名");
        // Unboxes dictOnly, so the setting decides whether the two non-dictionary sub-options come
        // first in the list.
        if(!dictOnly){
            option.addSubOption("db","DB名");
            option.addSubOption("java","JAVA名");
        }
        option.addSubOption("db_dict","DB名(仅字典)");
        option.addSubOption("java_dict","JAVA名(仅字典)");

        modeList.add(option);

        option = new OperationDto("sqlConvert","SQL论理名转换物理名");
        modeList.add(option);
        option = new OperationDto("createTestDataQuestion","生成测试数据大模型问题");
        modeList.add(option);

        option = new OperationDto("mybatisParamsReplace","MyBatis出力Log参数替换");
        modeList.add(option);
        option = new OperationDto("base64","Base64编解码");
        // encode and decode are the selSubMod values the Base64 handler checks; any other value
        // gives an empty result there.
        option.addSubOption("encode","编码");
        option.addSubOption("decode","解码");
        modeList.add(option);

        option = new OperationDto("jwt","JWT解码");
        modeList.add(option);

        model.addAttribute("modeList", modeList);
    }

}
