package ca.almemex.identity.mce;

import ca.almemex.identity.mce.web.config.AppConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the web application on AppConfig.APP_ADDRESS. The results folder, with its parent, must
 * exist before the controllers create files in it.
 */
@SpringBootApplication
public class Application {

	public static void main(String[] args) throws IOException {
		Files.createDirectories(Paths.get(AppConfig.MCEWEB_RESULTS_DIR));
		AppConfig.appContext = SpringApplication.run(Application.class, args);
	}
}
