package components.common.log;

import java.util.logging.LogManager;

public class MyLogManager extends LogManager {
	
	public MyLogManager() {
	}
	
	/**
	 * Calls to reset(), including the one from LogManager's shutdown hook, leave the handlers
	 * open.
	 */
	@Override
	public void reset() {
		// Intentionally empty; the real reset is done through resetFinally()
	}
	
	private void reset0() {
		super.reset();
	}

	/**
	 * This is the only path that runs LogManager.reset.
	 */
	public void resetFinally() {
		reset0();
	}
	
	
}
