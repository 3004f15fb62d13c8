/*
 * Runs one pass of the draft job for a task type. It logs in through a tab_user lookup, builds the
 * batch query for the task's ImDclCtrl partition, and walks each row through the rate, privilege,
 * recalculation and total-copy steps. The login string from logInSPN is appended to the
 * url.get.spn prefix in every call to the web app, and each response body is written straight into
 * the matching column. The lastImDclCtrl cursor lives in this singleton bean, so it carries over
 * between scheduled runs and starts again at "0" after a restart.
 */
package th.co.fentalin.spnservice.autodraft.service;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Processes up to 10 WAITINGDRAFT import declarations per run, in ImDclCtrl order after the last
 * full batch. It fills in the foreign CIF and privilege codes, asks the SPN web app to
 * recalculate, copies the recalculated totals back, then clears the draft status.
 */
@Service
public class CreateDraftImportSecondService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the validation switch through getParameter and the per-declaration check that runs
     * after the status is cleared.
     */
    @Autowired
    private ValidateService validateService;

    @Autowired
    public Environment env;

    /**
     * With a plain RestTemplate, such as the one defined in the application class, a 4xx or 5xx
     * response throws instead of returning. That exception ends the rest of the current batch.
     */
    @Autowired
    RestTemplate restTemplate;

    private static final Logger logger = LogManager.getLogger(CreateDraftImportSecondService.class);

    // The highest ImDclCtrl of the last full batch; the next run goes on after it.
    private String lastImDclCtrl = "0";

    public void getWaitingDraft(String taskType) {
        String waitingDraftQuery = getWaitingDraftQuery(taskType);

        logger.info("Query: " + waitingDraftQuery);
        String errorLogin = "";
        // Any result other than the sentinel is a query-string fragment such as UID=5&UCODE=abc,
        // reused as the session in every later web-app call.
        String statusLogin = logInSPN();
        if (statusLogin.equals("Invalid Username")) {
            errorLogin = "Y";
        }

        // url.get.spn is used as a bare prefix, and the session fragment is appended to it with no
        // separator.
        String urlSPN = env.getProperty("url.get.spn");


        if (!errorLogin.equals("Y")) {
            String rateStatus;
            String privilegeStatus;
            // The cursor is bound to the ImDclCtrl > ? clause. Example: a full batch of odd ids 11
            // to 29 moves the cursor to 29; if the next run then finds only 4 rows, it goes back
            // to "0".
            List<Map<String, Object>> waitingDraftDeclList = jdbcTemplate.queryForList(waitingDraftQuery, lastImDclCtrl);
            // A batch of fewer than 10 rows reached the end, so the next run starts again from the lowest id.
            lastImDclCtrl = waitingDraftDeclList.size() < 10 ? "0" : waitingDraftDeclList.get(9).get("IMDCLCTRL").toString();
            logger.debug("waitingDraftDeclList.size()" + waitingDraftDeclList);
            if (!waitingDraftDeclList.isEmpty()) {
                // Read once per batch, so a change to the validation switch takes effect from the
                // next run.
                String parameterStatus = validateService.getParameter();
                for (Map<String, Object> waitingDraftDecl : waitingDraftDeclList) {

                    String imDclCtrl = waitingDraftDecl.get("IMDCLCTRL").toString();
                    String currencyCode = waitingDraftDecl.get("CURRENCYCODE").toString();
                    String arrivalDate = waitingDraftDecl.get("ARRIVALDATE").toString();
                    // CIFBATH is kept as the raw object because getRate casts it to String itself.
                    Object cifBath = waitingDraftDecl.get("CIFBATH");
                    String referenceNumber = waitingDraftDecl.get("REFERENCE_NUMBER").toString();

                    // Both steps write to the database before the recalculation, and both must
                    // return Y. A declaration with no detail rows gets an empty privilege status,
                    // so it is skipped and stays WAITINGDRAFT.
                    rateStatus = getRate(currencyCode, arrivalDate, cifBath, imDclCtrl);
                    privilegeStatus = updatePrivilegeCode(imDclCtrl);
                    if (rateStatus.equals("Y") && privilegeStatus.equals("Y")) {
                        // Asks the web app to recalculate the declaration in its workspace;
                        // SELITEM and ImDclCtrl both carry the same id.
                        String urlRecalculation = urlSPN + statusLogin + "&SELITEM=ImDclCtrl:" + imDclCtrl +
                                "&ImDclCtrl=" + imDclCtrl + "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=WORKSPACE&SUB_ACTION=RECALCULATION";
                        ResponseEntity<String> responseRecalculation = restTemplate.getForEntity(urlRecalculation, String.class);
                        HttpStatus statusCode = responseRecalculation.getStatusCode();
                        logger.info("statusCode :" + statusCode);
                        // HttpStatus.toString() renders the code followed by the enum name, so
                        // only 200 and 301 pass. Other 2xx and 3xx codes fall through without
                        // copying totals or clearing the status.
                        if (statusCode.toString().equals("200 OK") || statusCode.toString().equals("301 MOVED_PERMANENTLY")) {
                            logger.info("Recalculation Complete : " + referenceNumber);
                            // The totals are read back only after the recalculation.
                            // updateCifForeign then overwrites the value getRate stored earlier,
                            // and the status is cleared last whether or not each copy got a 200.
                            updateTotalTax(imDclCtrl, statusLogin, urlSPN);
                            updateCifTH(imDclCtrl, statusLogin, urlSPN);
                            updateCifForeign(imDclCtrl, statusLogin, urlSPN);
                            updateTotalInvoice(imDclCtrl, statusLogin, urlSPN);
                            updateTotalPaymentAmount(imDclCtrl, statusLogin, urlSPN);
                            updateDeposit(imDclCtrl, statusLogin, urlSPN);
                            updateGuaranteeMethod(imDclCtrl, statusLogin, urlSPN);
                            updateDeclDraft(imDclCtrl);
                            // Validation runs only when the parameter is Y and only after the
                            // status is cleared; its result is just logged.
                            if (parameterStatus.equals("Y")) {
                                String statusValidate = validateService.checkValidate(imDclCtrl, statusLogin);
                                if (statusValidate.equals("Y")) {
                                    logger.info("Validate Complete : " + referenceNumber);
                                }
                            }
                        }
                    }
                }
            } else {
                logger.info("No Data reference status WAITING DRAFT");
            }
        } else {
            logger.info("Login Status" + statusLogin);
        }
    }

    /**
     * Splits declarations between workers by ImDclCtrl. Types 1 and 2 take odd and even ids, while
     * types 3, 4, 5 and 7 take last digits 1,3,5, then 7,9, then 0,2,4, then 6,8. Example: id 47
     * ends in 7, so type 4 picks it, and so does type 1 because 47 is odd.
     */
    private static String getWaitingDraftQuery(String taskType) {
        String getWaitingDraftQuery;
        String taskCondition;

        // A null or empty type returns the unfiltered query at once, skipping the switch.
        if (!StringUtils.hasLength(taskType)) {
            getWaitingDraftQuery = "SELECT referenceNo AS REFERENCE_NUMBER, ImDclCtrl AS IMDCLCTRL, declarationNo AS DECLARATION_NUMBER," +
                    " currencyCode AS CURRENCYCODE, arrivalDate AS ARRIVALDATE, cifValueBaht AS CIFBATH FROM importdeclarationcontrol imp" +
                    " WHERE imp.declStatus = 'WAITINGDRAFT' AND ImDclCtrl > ? ORDER BY ImDclCtrl LIMIT 10";
            return getWaitingDraftQuery;

        } else {
            switch (taskType) {
                case "1":
                    // The trailing space is required because the fragment sits directly before
                    // "ORDER BY ImDclCtrl LIMIT 10".
                    taskCondition = "AND ImDclCtrl % 2 <> 0 ";
                    break;
                case "2":
                    taskCondition = "AND ImDclCtrl % 2 = 0 ";
                    break;
                case "3":
                    taskCondition = "AND MOD(ImDclCtrl, 10) IN (1, 3, 5) ";
                    break;
                case "4":
                    taskCondition = "AND MOD(ImDclCtrl, 10) IN (7, 9) ";
                    break;
                case "5":
                    taskCondition = "AND MOD(ImDclCtrl, 10) IN (0, 2, 4) ";
                    break;
                case "7":
                    taskCondition = "AND MOD(ImDclCtrl, 10) IN (6, 8) ";
                    break;
                // Any other value, including "6", adds no partition filter, so that worker sees
                // all WAITINGDRAFT rows above the cursor.
                default:
                    taskCondition = "";
            }
        }
        getWaitingDraftQuery = "SELECT referenceNo AS REFERENCE_NUMBER, ImDclCtrl AS IMDCLCTRL, declarationNo AS DECLARATION_NUMBER," +
                " currencyCode AS CURRENCYCODE, arrivalDate AS ARRIVALDATE, cifValueBaht AS CIFBATH FROM importdeclarationcontrol imp" +
                " WHERE imp.declStatus = 'WAITINGDRAFT' AND ImDclCtrl > ? " + taskCondition + "ORDER BY ImDclCtrl LIMIT 10";
        return getWaitingDraftQuery;
    }

    /**
     * Exactly one matching tab_user row yields "UID=<uid>&UCODE=<ucode>". Zero or several rows
     * return "Invalid Username", the sentinel that getWaitingDraft tests for.
     */
    public String logInSPN() {
        String getUcodeSpnServiceUser = "SELECT UID, UCODE FROM tab_user WHERE USERNAME = 'spnservice' AND PASSWORD = 'PASSWORD_PLACEHOLDER';";
        List<Map<String, Object>> getUcodeList = jdbcTemplate.queryForList(getUcodeSpnServiceUser);
        if (getUcodeList.size() == 1) {
            String uid = getUcodeList.get(0).get("UID").toString();
            String ucode = getUcodeList.get(0).get("UCODE").toString();
            return "UID=" + uid + "&UCODE=" + ucode;
        }
        return "Invalid Username";
    }

    /**
     * Takes the first conf_exchangerate row for the currency whose exdate to finishdate range
     * holds the arrival date, turns baht per rate units into baht per one unit, and divides the
     * baht CIF by it. Example: baht 3500 and rate 100 give 35.0, so a CIF of "70000" is stored as
     * "2000.00".
     */
    public String getRate(String currencyCode, String arrivalDate, Object cifBath, String imDclCtrl) {
        String getRateDecl = "SELECT baht AS BATH,rate AS UNIT  FROM conf_exchangerate WHERE currency = ? and " +
                "(? between exdate and finishdate)";
        List<Map<String, Object>> rateList = jdbcTemplate.queryForList(getRateDecl, currencyCode, arrivalDate);
        double cifValueForeign;
        if (!rateList.isEmpty()) {
            // These casts need the driver to return baht and rate as Double and CIFBATH as a
            // String; any other type throws ClassCastException.
            Double BATH = (Double) rateList.get(0).get("BATH");
            Double UNIT = (Double) rateList.get(0).get("UNIT");
            Double RATE = BATH / UNIT;
            Double cifBaths = Double.parseDouble((String) cifBath);
            cifValueForeign = cifBaths / RATE;

            // Returns Y only when the update touched a row. No matching rate row, or an update
            // that touched no row, gives N.
            int updateCifStatus = updateCifDecl(String.format("%.2f", cifValueForeign), imDclCtrl);
            if (updateCifStatus != 0) {
                return "Y";
            }
        } else {
            return "N";
        }
        return "N";
    }

    /**
     * Returns the affected row count, which is 0 when no declaration has that id.
     */
    public int updateCifDecl(String cifValueForeign, String imDclCtrl) {
        String updateCifForeignDecl = "UPDATE importdeclarationcontrol SET cifValueForeign = ? WHERE ImDclCtrl = ?;";
        return jdbcTemplate.update(updateCifForeignDecl, cifValueForeign, imDclCtrl);
    }

    /**
     * With rsCifTHBath=Y, the web app's response body is taken as the recalculated baht CIF and
     * stored as it is. A non-200 status leaves the column unchanged.
     */
    public void updateCifTH(String imDclCtrl, String sessions, String urlSpn) {
        String urlGetCifValueBaht = urlSpn + sessions + "&SELITEM=ImDclCtrl:" + imDclCtrl +
                "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&rsCifTHBath=Y";
        String updateCIFTH = "UPDATE importdeclarationcontrol SET cifValueBaht = ?  WHERE ImDclCtrl = ?;";

        ResponseEntity<String> responseCifTH = restTemplate.getForEntity(urlGetCifValueBaht, String.class);
        if (responseCifTH.getStatusCodeValue() == 200) {
            String cifValueTH = responseCifTH.getBody();
            jdbcTemplate.update(updateCIFTH, cifValueTH, imDclCtrl);
        }
    }

    /**
     * Uses the same pattern with rsCifForeign=Y, replacing the foreign CIF that getRate computed
     * before the recalculation.
     */
    public void updateCifForeign(String imDclCtrl, String sessions, String urlSpn) {
        String urlGetCifValueForeign = urlSpn + sessions + "&SELITEM=ImDclCtrl:" + imDclCtrl +
                "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&rsCifForeign=Y";
        String updateCIFForeign = "UPDATE importdeclarationcontrol SET cifValueForeign = ?  WHERE ImDclCtrl = ?;";

        ResponseEntity<String> responseCifForeign = restTemplate.getForEntity(urlGetCifValueForeign, String.class);
        if (responseCifForeign.getStatusCodeValue() == 200) {
            String cifValueForeign = responseCifForeign.getBody();
            jdbcTemplate.update(updateCIFForeign, cifValueForeign, imDclCtrl);
        }
    }

    /**
     * Invoices link to the declaration through HID. Each invoice is fetched from IMINVOICECONTROL
     * by its own ImDclCtrlInv id, and its totalInvoice is set from the response body; a
     * declaration with no invoices makes no calls.
     */
    public void updateTotalInvoice(String imDclCtrl, String sessions, String urlSpn) {
        String getInvoiceByDecl = "SELECT ImDclCtrlInv FROM importdeclarationcontrolinvoice WHERE HID = ?;";
        String updateTotalInvoice = "UPDATE importdeclarationcontrolinvoice SET totalInvoice = ?  WHERE ImDclCtrlInv = ? ";

        List<Map<String, Object>> invoiceList = jdbcTemplate.queryForList(getInvoiceByDecl, imDclCtrl);
        if (!invoiceList.isEmpty()) {
            for (Map<String, Object> invoiceByDecl : invoiceList) {

                String ImDclCtrlInvId = invoiceByDecl.get("ImDclCtrlInv").toString();
                String urlTotalInvoice = urlSpn + sessions + "&SELITEM=ImDclCtrlInv:" + ImDclCtrlInvId +
                        "&SERVICENAME=IMINVOICECONTROL&ACTION=EDIT&SPNSERVICE=Y";

                ResponseEntity<String> responseTotalInv = restTemplate.getForEntity(urlTotalInvoice, String.class);

                if (responseTotalInv.getStatusCodeValue() == 200) {
                    String totalInvoice = responseTotalInv.getBody();
                    jdbcTemplate.update(updateTotalInvoice, totalInvoice, ImDclCtrlInvId);
                }
            }
        }
    }

    /**
     * Each detail row's privilege comes from the first master_imduty row matching its tariff code
     * and sequence, and a missing match stores an empty code. The returned flag reflects only the
     * last item's update and stays empty when the declaration has no detail rows.
     */
    public String updatePrivilegeCode(String imDclCtrl) {
        String getItemDecl = "SELECT tariffCode AS TARIFF, tariffSequence AS SEQCODE, ImDclDt AS IMDCLDT FROM importdeclarationdetail WHERE HID = ?;";
        String getPrivilegeCode = "SELECT privilege AS PRIVILEGECODE FROM master_imduty WHERE tariffclas = ? AND tariffseq = ? ";
        String updatePrivilege = "UPDATE importdeclarationdetail SET privilegeCode = ? WHERE ImDclDt = ?";
        String updatStatus = "";


        List<Map<String, Object>> itemListByDecl = jdbcTemplate.queryForList(getItemDecl, imDclCtrl);

        for (Map<String, Object> itemList : itemListByDecl) {
            int updatePriStatus;
            String itemId = itemList.get("IMDCLDT").toString();
            String tariffCode = itemList.get("TARIFF").toString();
            String sequenceCode = itemList.get("SEQCODE").toString();

            List<Map<String, Object>> privilegeListByItem = jdbcTemplate.queryForList(getPrivilegeCode, tariffCode, sequenceCode);
            String privilegeCode;
            if (privilegeListByItem.isEmpty()) {
                privilegeCode = "";
                logger.info("Case privilege not found, ImDclDt:" + itemId + ", tariffCode:" + tariffCode + ", sequence:" + sequenceCode);
            } else {
                privilegeCode = privilegeListByItem.get(0).get("PRIVILEGECODE").toString();
                if (privilegeCode.isEmpty()) {
                    logger.info("Case privilege is blank, ImDclDt:" + itemId + ", tariffCode:" + tariffCode + ", sequence:" + sequenceCode);
                }
            }
            updatePriStatus = jdbcTemplate.update(updatePrivilege, privilegeCode, itemId);
            if (updatePriStatus != 0) {
                updatStatus = "Y";
            } else {
                updatStatus = "N";
            }
        }

        return updatStatus;
    }

    /**
     * Clearing declStatus to an empty string takes the row out of the WAITINGDRAFT query, so it is
     * not picked up again.
     */
    public void updateDeclDraft(String imDclCtrl) {
        String updateDraftStatus = "UPDATE importdeclarationcontrol SET declStatus = ''  WHERE ImDclCtrl = ?;";
        jdbcTemplate.update(updateDraftStatus, imDclCtrl);
    }

    /**
     * Uses the same fetch-and-store pattern as updateCifTH, with rsTotalTax=Y selecting the total
     * tax.
     */
    public void updateTotalTax(String imDclCtrl, String sessions, String urlSpn) {
        String urlGetTotalTax = urlSpn + sessions + "&SELITEM=ImDclCtrl:" + imDclCtrl +
                "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&rsTotalTax=Y";
        String updateTotalTax = "UPDATE importdeclarationcontrol SET totalTax = ?  WHERE ImDclCtrl = ?;";

        ResponseEntity<String> responseTotalTax = restTemplate.getForEntity(urlGetTotalTax, String.class);
        if (responseTotalTax.getStatusCodeValue() == 200) {
            String totalTax = responseTotalTax.getBody();
            jdbcTemplate.update(updateTotalTax, totalTax, imDclCtrl);
        }
    }

    /**
     * Uses the same pattern with rsTotalPaymentAmount=Y; a non-200 response leaves
     * totalPaymentAmount unchanged.
     */
    public void updateTotalPaymentAmount(String imDclCtrl, String sessions, String urlSpn) {
        String urlGetTotalPMAmount = urlSpn + sessions + "&SELITEM=ImDclCtrl:" + imDclCtrl +
                "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&rsTotalPaymentAmount=Y";
        String updateTotalPaymentAmount = "UPDATE importdeclarationcontrol SET totalPaymentAmount = ?  WHERE ImDclCtrl = ?;";

        ResponseEntity<String> responseTotalPM = restTemplate.getForEntity(urlGetTotalPMAmount, String.class);
        if (responseTotalPM.getStatusCodeValue() == 200) {
            String totalPMamount = responseTotalPM.getBody();
            jdbcTemplate.update(updateTotalPaymentAmount, totalPMamount, imDclCtrl);
        }
    }

    /**
     * Uses the same pattern with rstotalDepositDetail=Y, storing the body in totalDeposit.
     */
    public void updateDeposit(String imDclCtrl, String sessions, String urlSpn) {
        String urlGetTotalDeposit = urlSpn + sessions + "&SELITEM=ImDclCtrl:" + imDclCtrl +
                "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&rstotalDepositDetail=Y";
        String updateTotalDeposit = "UPDATE importdeclarationcontrol SET totalDeposit = ?  WHERE ImDclCtrl = ?;";

        ResponseEntity<String> responseTotalDeposit = restTemplate.getForEntity(urlGetTotalDeposit, String.class);
        if (responseTotalDeposit.getStatusCodeValue() == 200) {
            String totalDeposit = responseTotalDeposit.getBody();
            jdbcTemplate.update(updateTotalDeposit, totalDeposit, imDclCtrl);
        }
    }

    /**
     * Uses the same pattern with guaranteeMethodRS=Y; the body becomes the guaranteeMethod value
     * as it is.
     */
    public void updateGuaranteeMethod(String declId, String sessions, String urlSpn) {
        String urlGetGuaranteeMethod = urlSpn + sessions + "&SELITEM=ImDclCtrl:" + declId + "&SERVICENAME=IMPORTDECLARATIONCONTROL&ACTION=EDIT&SPNSERVICE=Y&guaranteeMethodRS=Y";
        String updateGuaranteeMethod = "UPDATE importdeclarationcontrol SET guaranteeMethod = ?  WHERE ImDclCtrl = ?;";

        ResponseEntity<String> responseGuarantee = restTemplate.getForEntity(urlGetGuaranteeMethod, String.class);
        if (responseGuarantee.getStatusCodeValue() == 200) {
            String guaranteeMethod = responseGuarantee.getBody();
            jdbcTemplate.update(updateGuaranteeMethod, guaranteeMethod, declId);
        }
    }
}
