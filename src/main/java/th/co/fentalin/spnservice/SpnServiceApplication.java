/*
 * Boots the Spring application with scheduling on, so the draft controllers' @Scheduled methods
 * fire, and registers a plain RestTemplate bean for the HTTP calls to the web app.
 */
package th.co.fentalin.spnservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

@EnableScheduling
@SpringBootApplication
public class SpnServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpnServiceApplication.class, args);
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

}
