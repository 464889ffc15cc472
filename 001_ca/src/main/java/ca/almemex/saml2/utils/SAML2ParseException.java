/*
 * Reports SAML metadata failures as a numeric type code plus a readable message. The one-argument
 * constructor picks the message from a fixed table, and the two-argument one takes the caller's
 * text. setExceptionMsg lets a caller replace the message after construction, as SAML2IDP does for
 * CATS errors. The message is kept in its own field and never passed to Exception, so callers must
 * read getExceptionMsg rather than getMessage.
 */
package ca.almemex.saml2.utils;

public class SAML2ParseException extends Exception {

	private static final long serialVersionUID = -7876198422031701884L;
	
	public final static int UNKNOWN_CAUSE = 0;
	public final static int MISSING_SIGNATURE = 1;
	public final static int INVALID_SIGNATURE = 2;
	public final static int INVALID_CERTIFICATE = 3;
	public final static int INVALID_METADATA = 4;
	public final static int SIG_PARSE_ERROR = 5;
	public final static int MISSING_CERTIFICATE = 6;
	public final static int MISSING_KEYDESCRIPTOR = 7;
	public final static int MISSING_ENTITYDESCRIPTOR = 8;
	public final static int MULTIPLE_SPSSODESCRIPTORS = 9;
	public final static int MISSING_SPSSODESCRIPTOR = 10;
	public final static int INVALID_SIGNATURE_CERT = 11;
	public final static int INVALID_DESCRIPTOR_TYPE = 12;
	public final static int CATS_ERROR = 13;
	public final static int INVALID_KEYDESCRIPTOR = 14;
	public final static int MULTIPLE_IDPSSODESCRIPTORS = 15;
	public final static int MISSING_IDPSSODESCRIPTOR = 16;
	public final static int SIGNATURE_FAILED = 17;
	public final static int SIGNATURE_REFERENCE_FAILED = 18;
	
	private int exceptionType;
	private String exceptionMsg;
	
	/**
	 * Leaves the type at 0, which equals UNKNOWN_CAUSE, and the message null.
	 */
	public SAML2ParseException(){}
	
	public SAML2ParseException(int exceptionType, String message) {
		this.exceptionType = exceptionType;
		this.exceptionMsg = message;
	}
	
	public SAML2ParseException(int exceptionType){
		this.exceptionType = exceptionType;
		
		// CATS_ERROR and INVALID_KEYDESCRIPTOR have no case and fall to default. For example, new
		// SAML2ParseException(CATS_ERROR) reads "Error parsing entity." until setExceptionMsg
		// replaces it.
		switch(this.exceptionType){
		case UNKNOWN_CAUSE: this.exceptionMsg = "Error creating entity.";
		break;
		case MISSING_SIGNATURE: this.exceptionMsg = "Missing signature on EntityDescriptor element in metadata.";
		break;
		case INVALID_SIGNATURE: this.exceptionMsg = "Invalid or missing signature in metadata.";
		break;
		case INVALID_CERTIFICATE: this.exceptionMsg = "Invalid certificate in metadata.";
		break;
		case INVALID_METADATA: this.exceptionMsg = "Invalid metadata.";
		break;
		case SIG_PARSE_ERROR: this.exceptionMsg = "Error parsing signature in metadata.";
		break;
		case MISSING_CERTIFICATE: this.exceptionMsg = "Missing certificate(s) in metadata.";
		break;
		// The text speaks of an invalid count, which matches SAML2IDP's use of this code for
		// duplicate signing or encryption descriptors.
		case MISSING_KEYDESCRIPTOR: this.exceptionMsg = "Invalid number of key descriptor(s) in metadata.";
		break;
		case MISSING_ENTITYDESCRIPTOR: this.exceptionMsg = "Missing EntityDescriptor in metadata.";
		break;
		case MULTIPLE_SPSSODESCRIPTORS: this.exceptionMsg = "Multiple descriptors in metadata.";
		break;
		case MISSING_SPSSODESCRIPTOR: this.exceptionMsg = "Missing SPSSODescriptor in metadata.";
		break;
		case INVALID_SIGNATURE_CERT: this.exceptionMsg = "Invalid signature certificate.";
		break;
		case INVALID_DESCRIPTOR_TYPE: this.exceptionMsg = "Invalid descriptor type in metadata.";
		break;
		case MULTIPLE_IDPSSODESCRIPTORS: this.exceptionMsg = "Multiple IDPSSODescriptor elements in metadata.";
		break;
		case MISSING_IDPSSODESCRIPTOR: this.exceptionMsg = "Missing IDPSSODescriptor element in metadata.";
		break;
		case SIGNATURE_FAILED: this.exceptionMsg = "Signature failed to validate.";
		break;
		case SIGNATURE_REFERENCE_FAILED: this.exceptionMsg = "Signature reference Failed to validate.";
		break;
		default: this.exceptionMsg = "Error parsing entity.";
		}
	}
	
	public int getExceptionType(){return exceptionType;}
	
	/**
	 * Changing the type does not refresh the message, so the two can disagree afterwards.
	 */
	public void setExceptionType(int exceptionType){this.exceptionType = exceptionType;}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}
}
