/*
 * An unchecked exception that Spring MVC answers with HTTP 404, through its ResponseStatus
 * annotation, when it escapes a handler.
 */
package ca.almemex.identity.mce.web.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Answers 404 for a resource that is not served.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
