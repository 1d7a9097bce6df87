package hk.d100;

/**
 * A single hook with no arguments, called to signal that a service response was returned.
 */
public interface Callback {
	public void returnServiceResponse(); 

	/**
	 * The user asked for an audio phone-in call. Screens with a phone-in control override this
	 * to start the call; the others have nothing to do.
	 */
	public default void onAudioCallStarted() {
	}
}
