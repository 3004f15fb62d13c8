/*
 * Turns import declarations in the WAITINGDRAFT status into drafts, at most 10 per run.
 * getWaitingDraft first gets a session from logInSPN. It then selects the batch that follows the
 * cursor held in lastImDclCtrl. For each declaration it rewrites the foreign CIF value and the
 * item privilege codes in the database, then asks the remote service at url.get.spn to
 * recalculate. After a successful recalculation it copies several totals from that service into
 * the database and clears the status; when the validation parameter is on, it also hands the
 * declaration to ValidateService.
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

@Service
public class CreateDraftImportService {

	@Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ValidateService validateService;
    
    @Autowired
    public Environment env;

    @Autowired
    RestTemplate restTemplate;
	
	private static final Logger logger = LogManager.getLogger(CreateDraftImportService.class);

	// The highest ImDclCtrl of the last full batch; the next run goes on after it.
	private String lastImDclCtrl = "0";

	/**
	 * Reads and moves the lastImDclCtrl cursor, so the rows a call picks depend on the previous
	 * call on this bean as well as on taskType.
	 */
	public void getWaitingDraft(String taskType){
	    		    	    
	    String waitingDraftQuery = getWaitingDraftQuery(taskType);
	    logger.info("Query: " + waitingDraftQuery);
	    

	    String errorLogin = "";
	    // Login comes before the query, so a failed lookup skips the whole run and leaves the
	    // cursor where it was.
	    String statusLogin = logInSPN();
	    
	    if(statusLogin.equals("Invalid Username")) {
	    	errorLogin = "Y";
	    }

	    String urlSPN = env.getProperty("url.get.spn");
	    
	    if(!errorLogin.equals("Y")) {
	    	
	        // The cursor is the single ? placeholder; while it is "0" the batch starts from the
	        // lowest id above zero.
	        List<Map<String, Object>> waitingDraftDeclList = jdbcTemplate.queryForList(waitingDraftQuery, lastImDclCtrl);
	        // A batch of fewer than 10 rows reached the end, so the next run starts again from the lowest id.
	        lastImDclCtrl = waitingDraftDeclList.size() < 10 ? "0" : waitingDraftDeclList.get(9).get("IMDCLCTRL").toString();
	        logger.debug("waitingDraftDeclList.size()" + waitingDraftDeclList);
	        
	        if(!waitingDraftDeclList.isEmpty()) {
	            // Read once per batch, so a change to the parameter affects only the next run.
	            String parameterStatus = validateService.getParameter();
	        
	            for(Map<String, Object> waitingDraftDecl : waitingDraftDeclList) {
	            	
	                // Calls toString on these columns, so they must be non-null; CIFBATH stays an
	                // Object because getRate converts it itself.
	                String imDclCtrl = waitingDraftDecl.get("IMDCLCTRL").toString();
	                String currencyCode = waitingDraftDecl.get("CURRENCYCODE").toString();
	                String arrivalDate = waitingDraftDecl.get("ARRIVALDATE").toString();
	                Object cifBath = waitingDraftDecl.get("CIFBATH");
	                String referenceNumber = waitingDraftDecl.get("REFERENCE_NUMBER").toString();
	                
	                //update foreign CIF by exchange rate
	                String rateStatus = getRate(currencyCode,arrivalDate,cifBath,imDclCtrl);
	                
	                //update privilege code
	                String privilegeStatus = updatePrivilegeCode(imDclCtrl);
	                
	                
	                // Both steps must return "Y". Otherwise the row keeps WAITINGDRAFT and is
	                // picked again once the cursor passes its id or wraps back to "0".
	                if((rateStatus.equals("Y"))&&(privilegeStatus.equals("Y"))){
	                	
	                	//Recalculation
	                	String urlRecalculation = urlSPN + statusLogin 
	                              + "&SELITEM=ImDclCtrl:" + imDclCtrl 
	                              + "&ImDclCtrl=" + imDclCtrl
	                              + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
	                              + "&ACTION=WORKSPACE"
	                              + "&SUB_ACTION=RECALCULATION";
	                	
	                	// Recalculation is requested before the totals below, which are read from
	                	// the remote service after it has recalculated.
	                	ResponseEntity<String> responseRecalculation = restTemplate.getForEntity(urlRecalculation, String.class);	                
	                	HttpStatus statusCode = responseRecalculation.getStatusCode();
			            logger.info("statusCode :" + statusCode);
			                
			            // Compares the HttpStatus text form, such as "200 OK"; a 301 also counts.
			            // Any other code leaves the row WAITINGDRAFT for a later run.
			            if(statusCode.toString().equals("200 OK")||statusCode.toString().equals("301 MOVED_PERMANENTLY")) {

			            	// Each update call below stores one fetched value and skips its write
			            	// on a non-200 reply without stopping the chain, so updateDeclDraft
			            	// still clears the status. updateCifForeign overwrites the value that
			            	// getRate stored earlier.
			            	logger.info("Recalculation Complete : " + referenceNumber);
			               
			                //Update total tax
			                updateTotalTax(imDclCtrl, statusLogin, urlSPN);
			                
			                //CIF TH
			                updateCifTH(imDclCtrl, statusLogin, urlSPN);
			                
			                //CIF FOREIGN
			                updateCifForeign(imDclCtrl, statusLogin, urlSPN);
			                
			                //Total Invoice
			                updateTotalInvoice(imDclCtrl, statusLogin, urlSPN);
			                
			                //Total Payment
			                updateTotalPaymentAmount(imDclCtrl, statusLogin, urlSPN);
			                
			                //Deposit
			                updateDeposit(imDclCtrl, statusLogin, urlSPN);
			                
			                //Guarantee method
			                updateGuaranteeMethod(imDclCtrl, statusLogin, urlSPN);
			                		                
			                //Update status to Draft
			                updateDeclDraft(imDclCtrl);
			                
			                
			                // Validation runs after the status is cleared, so a failed validation
			                // does not put the declaration back in the queue; its result only
			                // decides whether the success line is logged.
			                if(parameterStatus.equals("Y")) {
				                //Validate
			                	String statusValidate = validateService.checkValidate(imDclCtrl,statusLogin);
			                	if(statusValidate.equals("Y")) {
			                		logger.info("Validate Complete : " + referenceNumber);
			                	}
			                }
			                
			            }
	                	        
	                }

	            }
	            
	        }else{
	        	
	        	logger.info("No Data reference status WAITING DRAFT");
	        	
	        }

	    }else{
	    	// statusLogin can only be "Invalid Username" on this branch.
	    	logger.info("Login Status" + statusLogin);
	    }
	       
	}

	/**
	 * The task types split the WAITINGDRAFT rows by ImDclCtrl so that parallel workers take
	 * disjoint rows. Types 1 and 2 split odd and even ids. Types 3 and 4 split the odd last
	 * digits, and 5 and 6 split the even ones. For example, id 1237 matches type 1 and type 4.
	 * Each run takes at most 10 rows in id order, after the last full batch, so rows that stay
	 * WAITINGDRAFT don't hold back later ones.
	 */
	private static String getWaitingDraftQuery(String taskType) {
	    String getWaitingDraftQuery;
	    String taskCondition;

	    // A null or empty task type takes the unsplit query and returns early.
	    if (!StringUtils.hasLength(taskType)) {
	        // Case 0: No condition, get by default query
	        getWaitingDraftQuery = "SELECT referenceNo AS REFERENCE_NUMBER, ImDclCtrl AS IMDCLCTRL, declarationNo AS DECLARATION_NUMBER, currencyCode AS CURRENCYCODE, arrivalDate AS ARRIVALDATE, cifValueBaht AS CIFBATH "
	            + "FROM importdeclarationcontrol imp "
	            + "WHERE imp.declStatus = 'WAITINGDRAFT' AND ImDclCtrl > ? "
	            + "ORDER BY ImDclCtrl LIMIT 10";
	        return getWaitingDraftQuery;
	    }

	    // Each case string ends in a space because it is spliced directly before ORDER BY.
	    switch (taskType) {
	        case "1":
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
	        case "6":
	            taskCondition = "AND MOD(ImDclCtrl, 10) IN (6, 8) ";
	            break;
	        // An unknown task type adds no condition, so its batches overlap with those of every
	        // other type.
	        default:
	            taskCondition = "";
	    }

	    getWaitingDraftQuery = "SELECT referenceNo AS REFERENCE_NUMBER, ImDclCtrl AS IMDCLCTRL, declarationNo AS DECLARATION_NUMBER, "
	        + "currencyCode AS CURRENCYCODE, arrivalDate AS ARRIVALDATE, cifValueBaht AS CIFBATH "
	        + "FROM importdeclarationcontrol imp "
	        + "WHERE imp.declStatus = 'WAITINGDRAFT' AND ImDclCtrl > ? "
	        + taskCondition
	        + "ORDER BY ImDclCtrl LIMIT 10";
	    return getWaitingDraftQuery;
	}
	
	
	/**
	 * Looks up the service user with login.spn.username and login.spn.password. Exactly one
	 * matching row yields the session fragment; zero or several rows yield "Invalid Username",
	 * which is the marker getWaitingDraft tests.
	 */
	public String logInSPN() {
		
		String getUcodeSpnServiceUser = "SELECT UID, UCODE FROM tab_user WHERE USERNAME = ? AND PASSWORD = ?;";
		List <Map<String, Object>> getUcodeList = jdbcTemplate.queryForList(getUcodeSpnServiceUser,
				env.getProperty("login.spn.username"), env.getProperty("login.spn.password"));		
		
		if(getUcodeList.size()==1) {
			
			String uid = getUcodeList.get(0).get("UID").toString();
			String ucode = getUcodeList.get(0).get("UCODE").toString();
			
			// For UID 5 and UCODE ab this gives "UID=5&UCODE=ab". Callers append it directly to
			// url.get.spn and follow it with parameters that start with "&", so the configured URL
			// must end where a query parameter can begin.
			return "UID=" + uid + "&UCODE=" + ucode;
			
		}else {
			
			return "Invalid Username";
			
		}
	 
    }

	/**
	 * Returns "Y" when a rate row covers the arrival date and the derived foreign value was
	 * written. It returns "N" when no rate matches or no declaration row was updated. Only the
	 * first matching rate row is used.
	 */
	public String getRate(String currencyCode, String arrivalDate, Object cifBath,String imDclCtrl) {
		
		
		String getRateDecl = "SELECT baht AS BATH,rate AS UNIT  FROM conf_exchangerate WHERE currency = ?" 
				+ " and (? between exdate and finishdate)";
		
		List<Map<String, Object>> rateList = jdbcTemplate.queryForList(getRateDecl, currencyCode, arrivalDate);
				
		if(!rateList.isEmpty()) {
		
			Double BATH = (Double) rateList.get(0).get("BATH");
			
			Double UNIT = (Double) rateList.get(0).get("UNIT");
			
		    // RATE is baht per one unit of the currency. Baht 3500 for a rate of 100 gives 35, so
		    // a CIF value of "7000" becomes 200 and is stored as "200.00".
		    Double RATE = BATH/UNIT;
		    Double cifBaths = Double.parseDouble((String) cifBath);
		    Double cifValueForeign = cifBaths/RATE;			    
		    
		    // updateCifDecl returns the JdbcTemplate row count, so 0 means no declaration has that
		    // id.
		    int updateCifStatus =updateCifDecl(String.format("%.2f", cifValueForeign), imDclCtrl);
		    
		    if(updateCifStatus != 0) {
		    	return "Y";
		    }else {
		    	return "N";
		    }
			
		}else {
			return "N";
		}
		

	}
	
	public int updateCifDecl(String cifValueForeign,String imDclCtrl) {
		
		String updateCifForeignDecl ="UPDATE importdeclarationcontrol SET cifValueForeign = ? WHERE ImDclCtrl = ?;";
		return jdbcTemplate.update(updateCifForeignDecl, cifValueForeign, imDclCtrl);
		
	}
	
	/**
	 * Asks the remote service with the rsCifTHBath=Y flag and stores the response body as it is in
	 * cifValueBaht. Any status other than 200 leaves the column unchanged.
	 */
	public void updateCifTH(String imDclCtrl, String sessions, String urlSpn) {
		
		String urlGetCifValueBaht = urlSpn + sessions 
                + "&SELITEM=ImDclCtrl:" + imDclCtrl 
                + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
                + "&ACTION=EDIT"
                + "&SPNSERVICE=Y"
                + "&rsCifTHBath=Y";
		
		String updateCIFTH = "UPDATE importdeclarationcontrol SET cifValueBaht = ?  WHERE ImDclCtrl = ?;";
		
		
		ResponseEntity<String> responseCifTH = restTemplate.getForEntity(urlGetCifValueBaht, String.class);
		if(responseCifTH.getStatusCodeValue()==200) {
			String cifValueTH = responseCifTH.getBody();
			jdbcTemplate.update(updateCIFTH, new Object[] {cifValueTH, imDclCtrl});
		}
		
	}
	
	/**
	 * Same pattern as updateCifTH: flag rsCifForeign=Y, column cifValueForeign.
	 */
	public void updateCifForeign(String imDclCtrl, String sessions, String urlSpn) {
				
		String urlGetCifValueForeign = urlSpn + sessions 
                + "&SELITEM=ImDclCtrl:" + imDclCtrl 
                + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
                + "&ACTION=EDIT"
                + "&SPNSERVICE=Y"
                + "&rsCifForeign=Y";
		
		String updateCIFForeign = "UPDATE importdeclarationcontrol SET cifValueForeign = ?  WHERE ImDclCtrl = ?;";
		
		
		ResponseEntity<String> responseCifForeign = restTemplate.getForEntity(urlGetCifValueForeign, String.class);
		if(responseCifForeign.getStatusCodeValue()==200) {
			String cifValueForeign = responseCifForeign.getBody();
			jdbcTemplate.update(updateCIFForeign, new Object[] {cifValueForeign, imDclCtrl});
		}
		
	}
	
	/**
	 * Loops over every invoice whose HID is the declaration id. For each one it calls
	 * IMINVOICECONTROL EDIT with no result flag and stores the body as that invoice's
	 * totalInvoice. A declaration without invoices changes nothing.
	 */
	public void updateTotalInvoice(String imDclCtrl, String sessions, String urlSpn) {
		
		String getInvoiceByDecl = "SELECT ImDclCtrlInv FROM importdeclarationcontrolinvoice WHERE HID = ?;";
		String updateTotalInvoice = "UPDATE importdeclarationcontrolinvoice SET totalInvoice = ?  WHERE ImDclCtrlInv = ? ";
		
		List<Map<String, Object>> invoiceList = jdbcTemplate.queryForList(getInvoiceByDecl, imDclCtrl);
		if(!invoiceList.isEmpty()) {
			for(Map<String, Object> invoiceByDecl : invoiceList) {
				String ImDclCtrlInvId = invoiceByDecl.get("ImDclCtrlInv").toString();
				
				String urlTotalInvoice = urlSpn + sessions 
                        + "&SELITEM=ImDclCtrlInv:" + ImDclCtrlInvId 
                        + "&SERVICENAME=IMINVOICECONTROL"
                        + "&ACTION=EDIT"
                        + "&SPNSERVICE=Y";
				
				ResponseEntity<String> responseTotalInv = restTemplate.getForEntity(urlTotalInvoice, String.class);
				if(responseTotalInv.getStatusCodeValue()==200) {
					String totalInvoice = responseTotalInv.getBody();
					jdbcTemplate.update(updateTotalInvoice, new Object[] {totalInvoice,ImDclCtrlInvId});
				}
				
			}
			
		}
		
	}
	
	/**
	 * Looks up each item's privilege by tariff class and sequence and writes it to the item, using
	 * "" when no row matches. The returned status comes only from the last item's update. With no
	 * items it stays "", which getWaitingDraft treats as failure.
	 */
	public String updatePrivilegeCode(String imDclCtrl) {
		
		
		String getItemDecl = "SELECT tariffCode AS TARIFF, tariffSequence AS SEQCODE, ImDclDt AS IMDCLDT FROM importdeclarationdetail WHERE HID = ?;";
		
		String getPrivilegeCode = "SELECT privilege AS PRIVILEGECODE FROM master_imduty WHERE tariffclas = ? AND tariffseq = ? ";
		
		String updatePrivilege = "UPDATE importdeclarationdetail SET privilegeCode = ? WHERE ImDclDt = ?";
		
		String updatStatus = "";
		
		List<Map<String, Object>> itemListByDecl = jdbcTemplate.queryForList(getItemDecl, imDclCtrl);
		for(Map<String, Object> itemList : itemListByDecl ) {
			
			String itemId = itemList.get("IMDCLDT").toString();
			String tariffCode = itemList.get("TARIFF").toString();
			String sequenceCode = itemList.get("SEQCODE").toString();
			
			List<Map<String, Object>> privilegeListByItem = jdbcTemplate.queryForList(getPrivilegeCode, tariffCode,sequenceCode);
			
			String privilegeCode;
			
			if(privilegeListByItem.isEmpty()) {
				privilegeCode = "";
				logger.info("Case privilege not found, ImDclDt:" + itemId + ", tariffCode:" + tariffCode + ", sequence:" + sequenceCode);
				
			} else {
			    // When several master rows match, the first one returned wins.
			    privilegeCode = privilegeListByItem.get(0).get("PRIVILEGECODE").toString();
			    
			    if(privilegeCode.isEmpty()) {
			    	logger.info("Case privilege is blank, ImDclDt:" + itemId + ", tariffCode:" + tariffCode + ", sequence:" + sequenceCode);
			    }
			
			}
			
			int updatePriStatus = jdbcTemplate.update(updatePrivilege, privilegeCode,itemId);
			
			if(updatePriStatus != 0) {
				updatStatus = "Y";
			}else {
				updatStatus = "N";
			}
			
		}
		
		return updatStatus;
		
	}
	
	/**
	 * An empty declStatus no longer matches the WAITINGDRAFT query, so later runs never select
	 * this row again.
	 */
	public void updateDeclDraft(String imDclCtrl) {
		
		String updateDraftStatus = "UPDATE importdeclarationcontrol SET declStatus = ''  WHERE ImDclCtrl = ?;";
		jdbcTemplate.update(updateDraftStatus, imDclCtrl);
		
	}

	
	/**
	 * Same pattern as updateCifTH: flag rsTotalTax=Y, column totalTax.
	 */
	public void updateTotalTax(String imDclCtrl, String sessions, String urlSpn) {
		
		String urlGetTotalTax = urlSpn + sessions 
                + "&SELITEM=ImDclCtrl:" + imDclCtrl 
                + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
                + "&ACTION=EDIT"
                + "&SPNSERVICE=Y"
                + "&rsTotalTax=Y";
		
		String updateTotalTax = "UPDATE importdeclarationcontrol SET totalTax = ?  WHERE ImDclCtrl = ?;";
		
		
		ResponseEntity<String> responseTotalTax = restTemplate.getForEntity(urlGetTotalTax, String.class);
		if(responseTotalTax.getStatusCodeValue()==200) {
			String totalTax = responseTotalTax.getBody();
			jdbcTemplate.update(updateTotalTax, new Object[] {totalTax, imDclCtrl});
		}
		
	}
	
	/**
	 * Same pattern as updateCifTH: flag rsTotalPaymentAmount=Y, column totalPaymentAmount.
	 */
	public void updateTotalPaymentAmount(String imDclCtrl, String sessions, String urlSpn) {
		
		String urlGetTotalPMAmount = urlSpn + sessions 
                + "&SELITEM=ImDclCtrl:" + imDclCtrl 
                + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
                + "&ACTION=EDIT"
                + "&SPNSERVICE=Y"
                + "&rsTotalPaymentAmount=Y";
		
		String updateTotalPaymentAmount = "UPDATE importdeclarationcontrol SET totalPaymentAmount = ?  WHERE ImDclCtrl = ?;";
		
		
		ResponseEntity<String> responseTotalPM = restTemplate.getForEntity(urlGetTotalPMAmount, String.class);
		if(responseTotalPM.getStatusCodeValue()==200) {
			String totalPMamount = responseTotalPM.getBody();
			jdbcTemplate.update(updateTotalPaymentAmount, new Object[] {totalPMamount, imDclCtrl});
		}
		
	}
	
/**
 * Same pattern as updateCifTH: flag rstotalDepositDetail=Y, column totalDeposit.
 */
public void updateDeposit(String imDclCtrl, String sessions, String urlSpn) {
		
		String urlGetTotalDeposit = urlSpn + sessions 
                + "&SELITEM=ImDclCtrl:" + imDclCtrl 
                + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
                + "&ACTION=EDIT"
                + "&SPNSERVICE=Y"
                + "&rstotalDepositDetail=Y";

		
		String updateTotalDeposit = "UPDATE importdeclarationcontrol SET totalDeposit = ?  WHERE ImDclCtrl = ?;";
		
		
		ResponseEntity<String> responseTotalDeposit = restTemplate.getForEntity(urlGetTotalDeposit, String.class);
		if(responseTotalDeposit.getStatusCodeValue()==200) {
			String totalDeposit = responseTotalDeposit.getBody();
			jdbcTemplate.update(updateTotalDeposit, new Object[] {totalDeposit, imDclCtrl});
		}
		
	}

/**
 * Same pattern as updateCifTH: flag guaranteeMethodRS=Y, column guaranteeMethod. Here the
 * declaration id is named declId.
 */
public void updateGuaranteeMethod(String declId, String sessions, String urlSpn) {
	
	String urlGetGuaranteeMethod = urlSpn + sessions 
            + "&SELITEM=ImDclCtrl:" + declId 
            + "&SERVICENAME=IMPORTDECLARATIONCONTROL"
            + "&ACTION=EDIT"
            + "&SPNSERVICE=Y"
            + "&guaranteeMethodRS=Y";

	
	String updateGuaranteeMethod = "UPDATE importdeclarationcontrol SET guaranteeMethod = ?  WHERE ImDclCtrl = ?;";
	
	
	ResponseEntity<String> responseGuarantee = restTemplate.getForEntity(urlGetGuaranteeMethod, String.class);
	if(responseGuarantee.getStatusCodeValue()==200) {
		String guaranteeMethod = responseGuarantee .getBody();
		jdbcTemplate.update(updateGuaranteeMethod, new Object[] {guaranteeMethod, declId});
	}
	
}
	
}
