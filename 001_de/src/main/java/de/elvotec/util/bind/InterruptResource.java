package de.elvotec.util.bind;

/**
 * Interrupts a (waiting) thread when its key is unbound.
 */
public class InterruptResource implements ResourceBindable {

	private final Thread thread;

	public InterruptResource(Thread thread) {
		this.thread = thread;
	}

	@Override
	public void unbind() {
		// An ended thread is skipped; only a living one is interrupted.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
	}
}
