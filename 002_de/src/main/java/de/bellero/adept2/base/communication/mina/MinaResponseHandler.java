package de.bellero.adept2.base.communication.mina;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the response to one request: the handler of the session sets the result or the
 * exception, the requesting thread waits for it.
 *
 * @param <T>
 *            the type of the response
 */
public class MinaResponseHandler<T> implements Future<T> {

	/** The identifier of the request. */
	private final long id;

	/** Released when the response has arrived. */
	private final CountDownLatch done;

	/** The response. */
	private volatile T result;

	/** The exception instead of the response. */
	private volatile Throwable throwable;

	/**
	 * @param id
	 *            the identifier of the request
	 */
	public MinaResponseHandler(long id) {
		this.id = id;
		this.done = new CountDownLatch(1);
	}

	/**
	 * @return the identifier of the request
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the response; only the first response or exception counts.
	 *
	 * @param result
	 *            the response
	 */
	public synchronized void setResult(T result) {
		if (!isDone()) {
			this.result = result;
			done.countDown();
		}
	}

	/**
	 * Sets the exception instead of a response; only the first response or exception counts.
	 *
	 * @param throwable
	 *            the exception
	 */
	public synchronized void setThrowable(Throwable throwable) {
		if (!isDone()) {
			this.throwable = throwable;
			done.countDown();
		}
	}

	/**
	 * @return the response if it has arrived, otherwise <code>null</code>
	 */
	public T getResult() {
		return result;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// a sent request cannot be withdrawn
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return 0 == done.getCount();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		done.await();
		return report();
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!done.await(timeout, unit)) {
			throw new TimeoutException(String.format("No response to request %d within %d %s.", id, timeout, unit));
		}
		return report();
	}

	private T report() throws ExecutionException {
		if (null != throwable) {
			throw new ExecutionException(throwable);
		}
		return result;
	}
}
