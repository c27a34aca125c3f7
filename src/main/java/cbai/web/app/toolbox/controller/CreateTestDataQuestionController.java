/*
 * Handles toolbox convert requests whose selMod is createTestDataQuestion. It asks the service for
 * a CreateDataFromSql for the given project and returns what its createGradioInput makes of the
 * input text.
 */
package cbai.web.app.toolbox.controller;

import cbai.web.app.toolbox.services.CreateDataFromSql;
import cbai.web.app.toolbox.services.CreateTestDataQuestionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("toolbox")
@RestController
public class CreateTestDataQuestionController {
    private static final Logger log = LoggerFactory.getLogger(CreateTestDataQuestionController.class);

    @Autowired
    private CreateTestDataQuestionService service;



    @PostMapping(value = "/convert", params = "selMod=createTestDataQuestion")
    public String convert(@RequestParam(value = "srcValue", required = true) String srcValue
            , @RequestParam("projectId") String projectId) {
        String output = "";
        try {
            log.debug("input:" + srcValue);


            // The projectId chooses what service.load returns. A failure here or in
            // createGradioInput is caught below, and its message is returned as the body instead
            // of an HTTP error.
            CreateDataFromSql createDataFromSql = service.load(projectId);
            output  = createDataFromSql.createGradioInput(srcValue);

        } catch (Exception e) {
            log.error("createTestDataGradioQuestion", e);
            output = e.getMessage();
        }
        log.debug("output:" + output);
        return output;

    }



}
