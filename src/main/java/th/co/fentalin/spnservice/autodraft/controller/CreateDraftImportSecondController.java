/*
 * Every 60 seconds, reads config.task2.type and passes it to
 * CreateDraftImportSecondService.getWaitingDraft. Any exception message is printed to standard
 * output and the run ends.
 */
package th.co.fentalin.spnservice.autodraft.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

import th.co.fentalin.spnservice.autodraft.service.CreateDraftImportSecondService;

@EnableScheduling
@Controller
@ConditionalOnProperty(value="config.scheduler.task2.enabled",matchIfMissing = true)
public class CreateDraftImportSecondController {

    @Autowired
    private CreateDraftImportSecondService createDraftImportSecondService;

    @Autowired
    public Environment env;

    @Scheduled(fixedRateString = "60000")
    public void createDraft() {
        try {
            // A null or empty type reaches the service's query builder, which then applies no
            // ImDclCtrl partition filter.
            String taskType = env.getProperty("config.task2.type");
            createDraftImportSecondService.getWaitingDraft(taskType);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
