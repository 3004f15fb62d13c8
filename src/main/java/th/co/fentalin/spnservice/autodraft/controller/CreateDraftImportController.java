/*
 * Every 60 seconds, reads config.task1.type and passes it to
 * CreateDraftImportService.getWaitingDraft. Any exception message is printed to standard output
 * and the run ends.
 */
package th.co.fentalin.spnservice.autodraft.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

import th.co.fentalin.spnservice.autodraft.service.CreateDraftImportService;

@EnableScheduling
@Controller
@ConditionalOnProperty(value="config.scheduler.task1.enabled",matchIfMissing = true)
public class CreateDraftImportController {

    @Autowired
    private CreateDraftImportService createDraftImportService;

    @Autowired
    public Environment env;

    @Scheduled(fixedRateString = "60000")
    public void createDraft() {
        try {
            // A missing property yields null, and that null is what the service receives as the
            // task type.
            String taskType = env.getProperty("config.task1.type");
            createDraftImportService.getWaitingDraft(taskType);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
