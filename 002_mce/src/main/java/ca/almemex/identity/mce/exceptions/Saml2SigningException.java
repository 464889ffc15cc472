package ca.almemex.identity.mce.exceptions;

/**
 * Raised when metadata cannot be signed; the message is shown to the user.
 */
public class Saml2SigningException extends Exception {

	private static final long serialVersionUID = 1L;

	public Saml2SigningException(String message) {
		super(message);
	}
}
