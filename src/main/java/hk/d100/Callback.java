package hk.d100;

/**
 * A single hook with no arguments, called to signal that a service response was returned.
 */
public interface Callback {
	public void returnServiceResponse(); 
}
