/*
 * Builds the model for the home page. It assembles a fixed list of built-in tool entries and hands
 * that list to IIndexService.execute for the requested project. It then adds the shared common
 * menus and the project's external menus from ExternalMenusService, and renders the "index" view.
 */
package cbai.web.app;

import cbai.web.app.common.dto.MenuDto;
import cbai.web.app.common.services.ExternalMenusService;
import cbai.web.app.common.services.IIndexService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class IndexController {

    @Autowired
    private IIndexService indexService;

    @Autowired
    private ExternalMenusService externalMenusService;

    @GetMapping("/")
    public String index(Model model,
                        @RequestParam(value = "projectId", required = false, defaultValue = "${toolbox.default-project-id}") String projectId) {
        // The list is a mutable ArrayList because it goes to indexService.execute before it
        // reaches the model. The view receives the list in whatever state execute leaves it.
        List<MenuDto> menuList = new ArrayList<>();
        menuList.add(new MenuDto("表信息查询", "/tableView/", "查询指定表的详细信息"));
        menuList.add(new MenuDto("项目表信息管理", "/admin/tableAdmin/", "项目表信息管理"));
        menuList.add(new MenuDto("相关资源链接管理", "/admin/externalMenus/detail", "相关资源链接管理"));
        menuList.add(new MenuDto("日语学习工具", "/japaneseStudy/", "日语学习工具"));
        menuList.add(new MenuDto("名称转换工具", "/toolbox/?selMod=nameConvert", "日文汉字转换成罗马字。例：加藤太郎->katoTaro"));
        menuList.add(new MenuDto("SQL转换工具", "/toolbox/?selMod=sqlConvert", "Sql论理名转成物理名"));
        menuList.add(new MenuDto("商用大模型", "/llm/", "商用大模型"));
        menuList.add(new MenuDto("Mybatis参数Log替换", "/toolbox/?selMod=mybatisParamsReplace", "Mybatis的Log中的SQL参数替换"));
        menuList.add(new MenuDto("Base64编解码", "/toolbox/?selMod=base64", "Base64编解码"));
        menuList.add(new MenuDto("JWT Payload 解码", "/toolbox/?selMod=jwt", "JWT(JSON Web Token) 解码"));
        menuList.add(new MenuDto("JavaScript压缩", "/other/js2min/packer.htm", "JavaScript压缩"));
        menuList.add(new MenuDto("Json格式化", "/other/jsonformat/index.htm", "对Json进行格式化显示"));
        menuList.add(new MenuDto("Har2Seq", "/other/har2seq/index.html", "Har文件转成Sequence图"));
        menuList.add(new MenuDto("文件下载", "/download/", "共享文件下载"));
        
        // The project ID here may be the configured default rather than a value the caller sent.
        indexService.execute(projectId, menuList);

        model.addAttribute("menuList", menuList);
        // Common menus are loaded once and reused on later requests; external menus are loaded and
        // cached once per project ID.
        List<MenuDto> commonMenus = externalMenusService.getCommonMenus();
        model.addAttribute("commonMenuList", commonMenus);
        List<MenuDto> externalMenus = externalMenusService.getExternalMenus(projectId);
        model.addAttribute("externalMenuList", externalMenus);
        // Puts the resolved ID, including a defaulted one, back into the model so the page knows
        // which project it shows.
        model.addAttribute("projectId", projectId);
        return "index";
    }
}
