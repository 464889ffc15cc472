/*
 * Allows requests only by HTTP method and path, with no login needed: GET for static assets and
 * the app's pages, and POST for its form endpoints. Every other request is refused.
 */
package ca.almemex.identity.mce.web.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.servlet.configuration.EnableWebMvcSecurity;

@Configuration
@EnableWebMvcSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    http
        .authorizeRequests()
          .antMatchers(HttpMethod.GET, 
        	  "/dist/css/*",
        	  "/dist/fonts/*",
        	  "/dist/js/*",
        	  "/dist/gfranko-jquery.tocify.js-c179865/src/stylesheets/*",
        	  "/dist/gfranko-jquery.tocify.js-c179865/src/javascripts/*",
        	  "/dist/jquery-ui-1.11.2.custom/*",
        	  "/dist/bootstrap-switch/js/*",
        	  "/dist/bootstrap-switch/css/bootstrap3/*",
        	  "/images/*",
        	  "/js/*",
        	  "/stylesheets/*"
        	  ).permitAll()
          .antMatchers(HttpMethod.GET,
        		  "/gen-keys",
        		  "/metadata-validate",
        		  "/validate-info",
        		  "/create-container",
        		  "/results",
        		  "/results/*",
        		  "/download/*",
        		  "/results//download/*",
        		  "/",
        		  "/help",
        		  "/exit"
        		  ).permitAll()
          .antMatchers(HttpMethod.POST,
        		  "/gen-keys-response",
        		  "/create-container",
        		  "/validate",
        		  "/validate-info"
        		  ).permitAll()
      .anyRequest()
      .denyAll();
  }
}
