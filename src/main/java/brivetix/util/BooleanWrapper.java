package brivetix.util;

/**
 * A mutable boolean, so that an anonymous walker can set a flag of its caller.
 */
public class BooleanWrapper {
	private boolean value;

	public BooleanWrapper(boolean value) {
		this.value = value;
	}

	public boolean get() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}
}
