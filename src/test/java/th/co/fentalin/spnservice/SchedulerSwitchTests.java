/*
 * Boots the full application against spn_test with config.scheduler.task1.enabled set to false,
 * then checks the resulting context: it must hold no CreateDraftImportController bean and exactly
 * one CreateDraftImportSecondController bean.
 */
package th.co.fentalin.spnservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.TaskScheduler;

import th.co.fentalin.spnservice.autodraft.controller.CreateDraftImportController;
import th.co.fentalin.spnservice.autodraft.controller.CreateDraftImportSecondController;

@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/spn_test",
		"config.scheduler.task1.enabled=false"})
class SchedulerSwitchTests {

	// Replaces the context's TaskScheduler with a Mockito mock, so nothing is actually scheduled
	// while the beans are counted.
	@MockBean
	TaskScheduler taskScheduler;

	@Autowired
	ApplicationContext context;

	@Test
	void task1SwitchedOffLeavesOnlyTask2() {
		assertEquals(0, context.getBeansOfType(CreateDraftImportController.class).size());
		assertEquals(1, context.getBeansOfType(CreateDraftImportSecondController.class).size());
	}
}
