/*
 * Serves the llm index page and a POST endpoint that turns a submitted SQL statement into prompt
 * text for a project. The GET handler passes the project id to the view, defaulting to the
 * toolbox.default-project-id property, so the page can send it back with each conversion request.
 * The POST handler asks the service for that project's converter and returns the text from
 * createGradioInput as the raw response body.
 */
package cbai.web.app.llm.controller;

import cbai.web.app.toolbox.services.CreateDataFromSql;
import cbai.web.app.toolbox.services.CreateTestDataQuestionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("llmCreateTestDataQuestionController")
@RequestMapping("llm")
public class CreateTestDataQuestionController {

    private static final Logger log = LoggerFactory.getLogger(CreateTestDataQuestionController.class);

    @Autowired
    private CreateTestDataQuestionService service;

    @GetMapping("/")
    public String index(Model model,
            @RequestParam(value = "projectId", required = false, defaultValue = "${toolbox.default-project-id}") String projectId) {
        model.addAttribute("projectId", projectId);
        return "llm/index";
    }

    /**
     * Matched only when the request carries selMod=createTestDataQuestion, so other modes posted
     * to /llm/convert can be routed to other handlers.
     */
    @PostMapping(value = "/convert", params = "selMod=createTestDataQuestion")
    @ResponseBody
    public String convert(
            @RequestParam(value = "srcValue", required = true) String srcValue,
            @RequestParam("projectId") String projectId) {
        String output = "";
        try {
            log.debug("input:" + srcValue);
            CreateDataFromSql createDataFromSql = service.load(projectId);
            output = createDataFromSql.createGradioInput(srcValue);
        } catch (Exception e) {
            log.error("createTestDataGradioQuestion", e);
            output = e.getMessage();
        }
        log.debug("output:" + output);
        return output;
    }
}
