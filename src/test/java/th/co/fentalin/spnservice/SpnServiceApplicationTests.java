/*
 * Drives the two draft tasks end to end. Each test seeds spn_test rows with the helpers at the
 * bottom, registers the exact SPN GET queries it expects through expect and expectDraft, and runs
 * createDraft on task1 or task2. It then checks with server.verify that every registered call was
 * made, and reads the stored columns back as one '|'-joined string. The assertions show that each
 * task, task1 as type 3 and task2 as type 2, picks only its own declarations.
 */
package th.co.fentalin.spnservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withNoContent;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import th.co.fentalin.spnservice.autodraft.controller.CreateDraftImportController;
import th.co.fentalin.spnservice.autodraft.controller.CreateDraftImportSecondController;

/**
 * The whole application against the tests' own MariaDB database, spn_test (made by db/setup.sh),
 * with the SPN web app answered by a mock server on the application's RestTemplate. The mock
 * TaskScheduler keeps the pollers from firing on their own; each test calls createDraft() itself.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/spn_test",
		"config.task1.type=3", "config.task2.type=2"})
class SpnServiceApplicationTests {

	// Leading query parameters of every SPN call a task makes; they match the tab_user rows 1/'U1'
	// and 2/'U2' inserted in setUp.
	static final String TASK1_LOGIN = "UID=1&UCODE=U1";
	static final String TASK2_LOGIN = "UID=2&UCODE=U2";
	// Order of the six EDIT calls per declaration; answer i of expectDraft goes to FLAGS[i], and
	// the first test shows them landing in totalTax, cifValueBaht, cifValueForeign,
	// totalPaymentAmount, totalDeposit and guaranteeMethod in that order.
	static final String[] FLAGS = {"rsTotalTax", "rsCifTHBath", "rsCifForeign", "rsTotalPaymentAmount",
			"rstotalDepositDetail", "guaranteeMethodRS"};

	@MockBean
	TaskScheduler taskScheduler;

	@Autowired
	JdbcTemplate jdbcTemplate;

	@Autowired
	RestTemplate restTemplate;

	@Autowired
	CreateDraftImportController task1;

	@Autowired
	CreateDraftImportSecondController task2;

	@Value("${url.get.spn}")
	String urlSpn;

	MockRestServiceServer server;

	// The database keeps its rows between tests, so every table the tasks read or write is emptied
	// before each one.
	void clearTables() {
		for (String table : new String[] {"tab_user", "importdeclarationcontrol", "importdeclarationcontrolinvoice",
				"importdeclarationdetail", "master_imduty", "conf_exchangerate", "conf_parameter"}) {
			jdbcTemplate.update("DELETE FROM " + table);
		}
	}

	@BeforeEach
	void setUp() {
		clearTables();
		// Only user 1 has 'spnservice' in the fourth column, which the DELETE in the no-login test
		// relies on to remove task1's user alone.
		jdbcTemplate.update("INSERT INTO tab_user VALUES (1, 'U1', 'spnservice', 'spnservice'),"
				+ " (2, 'U2', 'spnservice', 'PASSWORD_PLACEHOLDER')");
		// USD at 3250 per 100 units: 65000 baht gives 65000 / 32.50 = 2000.00 foreign and 32500
		// gives 1000.00; the December arrival dates fall inside the validity window, the January
		// ones outside it.
		jdbcTemplate.update("INSERT INTO conf_exchangerate VALUES ('USD', 3250, 100, '2026-12-01', '2026-12-31')");
		jdbcTemplate.update("INSERT INTO master_imduty VALUES ('8471', '001', 'A1')");
		// Rebuilt per test over the same RestTemplate; with order ignored, each registered query
		// is matched once in any order, and a request that matches nothing fails the call.
		server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
	}

	@Test
	void task1DraftsItsSliceWithRateDutyAndSpnTotals() {
		declaration(11, "2026-12-05", "65000");
		declaration(12, "2026-12-05", "65000");
		declaration(13, "2026-12-05", "32500");
		jdbcTemplate.update("INSERT INTO importdeclarationcontrolinvoice (ImDclCtrlInv, HID) VALUES (7, 11)");
		expectDraft(TASK1_LOGIN, 11, "1250.00", "65000.00", "2000.00", "1300.00", "500.00", "CASH");
		expect(TASK1_LOGIN + "&SELITEM=ImDclCtrlInv:7&SERVICENAME=IMINVOICECONTROL&ACTION=EDIT&SPNSERVICE=Y", "2000.00");
		expectDraft(TASK1_LOGIN, 13);

		task1.createDraft();

		server.verify();
		assertEquals("1250.00|65000.00|2000.00|1300.00|500.00|CASH|", declaration(11));
		assertEquals("2000.00", jdbcTemplate.queryForObject("SELECT totalInvoice FROM importdeclarationcontrolinvoice", String.class));
		assertEquals("A1", privilegeCode(11));
		// SPN answered 204 for every value of 13: the computed foreign CIF and the old tax stay
		assertEquals("9.99|32500|1000.00||||", declaration(13));
		// 12 ends in 2, outside slice 3
		assertEquals("9.99|65000|||||WAITINGDRAFT", declaration(12));
	}

	@Test
	void task2TakesOnlyItsSliceWithItsOwnLogin() {
		declaration(21, "2026-12-05", "65000");
		declaration(22, "2026-12-05", "65000");
		expectDraft(TASK2_LOGIN, 22);

		task2.createDraft();

		server.verify();
		// Tax keeps 9.99 because all six EDIT calls got 204; only the foreign CIF, 65000 / 32.50,
		// is filled.
		assertEquals("9.99|65000|2000.00||||", declaration(22));
		assertEquals("9.99|65000|||||WAITINGDRAFT", declaration(21));
	}

	@Test
	void validationSendsTheFourValuesOnlyWhenSwitchedOn() {
		jdbcTemplate.update("INSERT INTO conf_parameter VALUES ('validateforexpressdeclaration', 'Y', 'Y')");
		declaration(31, "2026-12-05", "65000");
		expectDraft(TASK1_LOGIN, 31, "100.00");
		// The VALIDATE call carries the baht CIF as stored, the computed foreign CIF, the tax SPN
		// returned and a deposit of 0.00, which also ends up in totalDeposit.
		expect(TASK1_LOGIN + "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=VALIDATE&DOC=import&DOCID=31"
				+ "&cifValueBahtDetail=65000&cifValueForeignDetail=2000.00&totalTaxDetail=100.00&totalDepositDetail=0.00", "");

		task1.createDraft();

		server.verify();
		assertEquals("100.00|65000|2000.00||0.00||", declaration(31));

		jdbcTemplate.update("UPDATE conf_parameter SET active = 'N'");
		declaration(33, "2026-12-05", "65000");
		// Drops the first run's expectations, so verify below asks only for 33's seven calls, and
		// a VALIDATE request would match nothing.
		server.reset();
		expectDraft(TASK1_LOGIN, 33);

		task1.createDraft();

		server.verify();
		assertEquals("9.99|65000|2000.00||||", declaration(33));
	}

	@Test
	void noLoginOrNoRateLeavesTheDeclarationWaiting() {
		declaration(41, "2027-01-05", "65000");
		// Removes user 1 only, so task1 has no login; no SPN call is registered for this run.
		jdbcTemplate.update("DELETE FROM tab_user WHERE PASSWORD = 'spnservice'");

		task1.createDraft();

		assertEquals("", privilegeCode(41));
		jdbcTemplate.update("INSERT INTO tab_user VALUES (1, 'U1', 'spnservice', 'spnservice')");

		task1.createDraft();

		server.verify();
		// With the login back, the duty code is filled, but the missing rate keeps the status at
		// WAITINGDRAFT with no values drafted.
		assertEquals("A1", privilegeCode(41));
		assertEquals("9.99|65000|||||WAITINGDRAFT", declaration(41));

		// Ten that stay waiting don't hold back the next one
		for (int id : new int[] {43, 45, 51, 53, 55, 61, 63, 65, 71}) {
			declaration(id, "2027-01-05", "65000");
		}
		declaration(73, "2026-12-05", "65000");
		expectDraft(TASK1_LOGIN, 73);

		// Two runs; by their end 73 must be drafted despite the ten rateless declarations inserted
		// ahead of it.
		task1.createDraft();
		task1.createDraft();

		server.verify();
		assertEquals("9.99|65000|2000.00||||", declaration(73));
	}

	void declaration(int id, String arrivalDate, String cifValueBaht) {
		jdbcTemplate.update("INSERT INTO importdeclarationcontrol (ImDclCtrl, referenceNo, currencyCode, arrivalDate,"
				+ " cifValueBaht, totalTax, declStatus) VALUES (?, ?, 'USD', ?, ?, '9.99', 'WAITINGDRAFT')",
				id, "REF" + id, arrivalDate, cifValueBaht);
		jdbcTemplate.update("INSERT INTO importdeclarationdetail (ImDclDt, HID, tariffCode, tariffSequence)"
				+ " VALUES (?, ?, '8471', '001')", id, id);
	}

	String declaration(int id) {
		// CONCAT_WS drops NULL arguments, so the seven-slot strings the tests expect rely on unset
		// columns reading as empty strings, not NULL.
		return jdbcTemplate.queryForObject("SELECT CONCAT_WS('|', totalTax, cifValueBaht, cifValueForeign,"
				+ " totalPaymentAmount, totalDeposit, guaranteeMethod, declStatus) FROM importdeclarationcontrol"
				+ " WHERE ImDclCtrl = ?", String.class, id);
	}

	String privilegeCode(int id) {
		return jdbcTemplate.queryForObject("SELECT privilegeCode FROM importdeclarationdetail WHERE HID = ?", String.class, id);
	}

	/** Recalculation, then the six EDIT values in call order; a missing answer is a 204. */
	void expectDraft(String login, int id, String... answers) {
		// The RECALCULATION call comes first and is answered 200 with an empty body; a declaration
		// given no answers, such as 13 in the first test, gets 204 for all six EDIT calls.
		expect(login + "&SELITEM=ImDclCtrl:" + id + "&ImDclCtrl=" + id
				+ "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=WORKSPACE&SUB_ACTION=RECALCULATION", "");
		for (int i = 0; i < FLAGS.length; i++) {
			expect(login + "&SELITEM=ImDclCtrl:" + id + "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&"
					+ FLAGS[i] + "=Y", i < answers.length ? answers[i] : null);
		}
	}

	void expect(String query, String answer) {
		// requestTo matches the whole URI, so parameter order and spelling must equal what the
		// task builds; null becomes a bodyless 204, anything else a 200 text/plain.
		server.expect(requestTo(urlSpn + query))
				.andRespond(answer == null ? withNoContent() : withSuccess(answer, MediaType.TEXT_PLAIN));
	}
}
