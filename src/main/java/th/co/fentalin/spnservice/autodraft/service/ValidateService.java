/*
 * Supplies the optional validation step for drafted import declarations. getParameter reads the
 * validateforexpressdeclaration switch from conf_parameter, and checkValidate sends a
 * declaration's stored CIF, tax and deposit values to the remote service's VALIDATE action. Both
 * methods answer "Y" or "N".
 */
package th.co.fentalin.spnservice.autodraft.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ValidateService {
	
	@Autowired
    private JdbcTemplate jdbcTemplate;
	
	@Autowired
    public Environment env;
    
    @Autowired
    RestTemplate restTemplate;
    
    
    public String getParameter() {
    	
    	String statusParameter = "";
    	
    	String getActiveParameter = "SELECT value, active FROM conf_parameter WHERE name = 'validateforexpressdeclaration';";
    	
    	List<Map<String, Object>> parameterList = jdbcTemplate.queryForList(getActiveParameter);
    	
    	// Only the first row is read. A missing row, or any value other than "Y" in either column,
    	// turns validation off.
    	if(!parameterList.isEmpty()) {
    		
    		String parameterValue = parameterList.get(0).get("value").toString();
    		String parameterActive = parameterList.get(0).get("active").toString();
    		
    		if(parameterValue.equals("Y")&&parameterActive.equals("Y")) {
    			statusParameter = "Y";
    		}else {
    			statusParameter = "N";
    		}
    		
    	}else {
    		statusParameter = "N";
    	}
    	
    	return statusParameter;
    	
    }
    
    
    /**
     * session is the fragment from logInSPN. The declaration must exist, because get(0) on an
     * empty result throws. Of the four columns read, only totalDeposit may be null.
     */
    public String checkValidate(String imDclCtrl, String session) {
    	
    	String statusValidate = "";
    	
    	String URLSPN = env.getProperty("url.get.spn");
    	
    	String declDetail = "SELECT cifValueBaht,cifValueForeign,totalDeposit,totalTax FROM importdeclarationcontrol imp WHERE imp.ImDclCtrl = ?";
    	
    	List<Map<String,Object>> declList = jdbcTemplate.queryForList(declDetail, imDclCtrl);
    	String cifValueBaht = declList.get(0).get("cifValueBaht").toString();
		String cifValueForeign = declList.get(0).get("cifValueForeign").toString();
		String totalDeposit = Objects.toString(declList.get(0).get("totalDeposit"), "");
		String totalTax = declList.get(0).get("totalTax").toString();
		
		// A blank or null deposit becomes "0.00" and is written back before the call, so the stored value
		// and the sent value agree.
		if(totalDeposit.isEmpty()) {
			totalDeposit = "0.00";
		}

		String updateTotalDeposit = "UPDATE IMPORTDECLARATIONCONTROL SET totalDeposit = ? WHERE ImDclCtrl = ?;";
    	jdbcTemplate.update(updateTotalDeposit, new Object[] {totalDeposit, imDclCtrl});
    	
		// Sends the values just read, with the deposit after its "0.00" default, so they match
		// what is now stored.
		String urlValidate = URLSPN 
				+ session
				+ "&SERVICENAME=IMPORTDECLARATIONCONTROL"
				+ "&ACTION=VALIDATE"
				+ "&DOC=import"
				+ "&DOCID="+imDclCtrl
				+ "&cifValueBahtDetail=" + cifValueBaht
				+ "&cifValueForeignDetail=" +cifValueForeign
				+ "&totalTaxDetail=" +totalTax 
				+ "&totalDepositDetail=" +totalDeposit;
		
		ResponseEntity<String> responseValidate = restTemplate.getForEntity(urlValidate, String.class);	                
    	HttpStatus statusCode = responseValidate.getStatusCode();
    	
    	// Only a 200 counts as success here; a 301, which the recalculation step accepts, yields
    	// "N".
    	if(statusCode.toString().equals("200 OK")) {
    		statusValidate = "Y";
    	}else {
    		statusValidate = "N";
    	}
    	
    	return statusValidate;
    	
    }
    
    
}
