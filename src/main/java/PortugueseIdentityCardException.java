/**
 * Exception for Portuguese Identity Card
 *
 */
public class PortugueseIdentityCardException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 *Empty constructor for the class
	 */
	public PortugueseIdentityCardException() {
	}

	/**
	 * Constructor for the class
	 *
	 * @param message String containing the exception message
	 */
	public PortugueseIdentityCardException(String message) {
		super(message);
	}

	/**
	 * Constructor for the class
	 *
	 * @param message String containing the exception message
	 * @param cause Exception cause
	 */
	public PortugueseIdentityCardException(String message, Throwable cause) {
		// The applet reads the cause and the cause's cause to choose the user message, so the
		// wrapping depth matters.
		super(message, cause);
	}

	/**
	 * Constructor for the class
	 *
	 * @param cause Exception cause
	 */
	public PortugueseIdentityCardException(Throwable cause) {
		super(cause);
	}

}
