package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

/**
 *	Password Prompt Task.
 */
final class PasswordPromptTask implements Runnable {
	/**
	 * Constructor
	 * @param owner the Device Identifier provider
	 */
	PasswordPromptTask (DeviceIdProvider owner) {
		this.owner = owner;
	}

	/** {@inheritDoc} */
	public final void run() {
		// Show AlertForm to request password from the user
		MainMidlet midlet = DeviceIdProvider.getMidlet();
		// A new dialog is built on each run. Its reply goes to owner's onAction with the
		// provider's request code, and the input starts empty with a limit of 30 characters.
		AlertForm form = new AlertForm (midlet, 
			DeviceIdProvider.getRequestCode(), "Password protected:", AlertForm.TYPE_STRING_INPUT, owner);
		form.initStringInput("Your password:", "", 30);
		form.show();
    }

	private final DeviceIdProvider owner;
}
