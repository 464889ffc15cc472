/*
 * Mutable holder for the outcome of a metadata check: an optional output file, a message, an error
 * flag and a signed flag. The constructor and copy both assign through the setters.
 */
package ca.almemex.identity.mce;

import java.io.File;

public class ValidationResult {

	private File compliantMetadata;
	private String message;
	private boolean error;
	private boolean signed;

	public ValidationResult(File compliantMetadata, String message,
			boolean error, boolean signed) {
		setCompliantMetadata(compliantMetadata);
		setMessage(message);
		setError(error);
		setSigned(signed);
	}
	
	/**
	 * Defaults are no file, no message, not an error and not signed.
	 */
	public ValidationResult() {
		this(null, null, false, false);
	}

	/**
	 * Overwrites all four fields from validationResult. The File and String references are shared
	 * rather than duplicated, and a null argument throws NullPointerException.
	 */
	public void copy(ValidationResult validationResult) {
		setCompliantMetadata(validationResult.getCompliantMetadata());
		setMessage(validationResult.getMessage());
		setError(validationResult.isError());
		setSigned(validationResult.isSigned());
	}

	public File getCompliantMetadata() {
		return compliantMetadata;
	}

	public void setCompliantMetadata(File compliantMetadata) {
		this.compliantMetadata = compliantMetadata;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	
	@Override
	public String toString() {
		// A null file prints as "null" instead of throwing.
		String fileAlias = getCompliantMetadata() == null ? null : getCompliantMetadata().getName();
		return "fileAlias: " + fileAlias
				+ " | msgParam: " + getMessage()
				+ " | errorParam: " + isError()
				+ " | signedParam: " + isSigned(); 
	}

}
