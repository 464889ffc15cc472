/*
 * Holds the app's shared settings: a working folder under the user's home with a results
 * subfolder, pieces for naming metadata files and building certificate request subject names, the
 * key size, and local addresses. It also keeps a static slot for the application context and
 * registers a bean that caps multipart uploads.
 */
package ca.almemex.identity.mce.web.config;

import java.nio.file.Paths;

import javax.servlet.MultipartConfigElement;

import org.springframework.boot.context.embedded.MultipartConfigFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppConfig {

	public static final String MCEWEB_DIR = Paths.get(System.getProperty("user.home"), "2K-Toolkit").toString();
	/**
	 * Builds on MCEWEB_DIR, so that field must stay declared above this one.
	 */
	public static final String MCEWEB_RESULTS_DIR = Paths.get(MCEWEB_DIR, "results").toString();

	public static final String VERSION = "1.0.8NS";
	
	// Names of files, etc
	public static final String METADATA_FILE_PREFIX = "md-";
	public static final String XML_SUFFIX = ".xml";
	/**
	 * Both constants name the same O and C values in opposite order; this one follows other
	 * attributes, while CSR_BASE_DN precedes them.
	 */
	public static final String CSR_BASE_DN_REVERSE = ", O=NS, C=CA";
	public static final String CSR_BASE_DN = "C=CA,O=NS,";
	public static final Integer KEY_SIZE = 2048;

	/**
	 * Ends in a colon so that a port number can be appended.
	 */
	public static final String APP_ADDRESS_WITHOUT_PORT = "http://localhost:";
	public static final String APP_ADDRESS = "http://localhost:8080/";

	public static ConfigurableApplicationContext appContext;
		
	// Limit file size upoads to 5MB
	@Bean
    public MultipartConfigElement multipartConfigElement() {
        MultipartConfigFactory factory = new MultipartConfigFactory();
        factory.setMaxFileSize("5MB");
        // The request cap equals the file cap, so all parts of one upload together stay within
        // 5MB.
        factory.setMaxRequestSize("5MB");
        return factory.createMultipartConfig();
    }
	
}
