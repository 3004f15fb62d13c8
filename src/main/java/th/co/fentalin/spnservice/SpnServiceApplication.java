package th.co.fentalin.spnservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Turns on scheduling, so the once-a-minute draft pollers in the controllers run.
 */
@EnableScheduling
@SpringBootApplication
public class SpnServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpnServiceApplication.class, args);
	}

}
