package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link ExecutionMessageReceiver} based on push technology. Performs all action in parallel threads.
 *
 */
public class PushMessageExchange implements ExecutionMessageReceiver {

    /**
     * The service that performs the concrete dispatchings.
     *
     */
    protected final ExecutionMessageNotification notification;

    /**
     * Service that creates all the worker threads.
     *
     */
    protected final ExecutorService executors;

    /**
     * Current dispatchings which have not completed so far.
     *
     */
    protected final Collection<Future<ReplyMessage<?>>> waiters;

    /**
     * A flag indicating whether this exchange has been terminated.
     *
     */
    protected volatile boolean terminated;

    /**
     * Constructor
     *
     * @param notification the service that performs the concrete dispatchings
     * @param executors    see {@link #executors}
     */
    public PushMessageExchange(ExecutionMessageNotification notification, ExecutorService executors) {
        // Unlike the pull exchange, one-way messages are dispatched even after termination.
        super();

        this.notification = notification;
        this.executors = executors;
        waiters = new HashSet<>();
        terminated = false;
    }

    @Override
    public void sendMessageToExecution(final ExecutionMessage msg) {
        executors.execute(new Runnable() {
            @Override
            public void run() {
                notification.dispatch(msg);
            }
        });
    }

    /**
     * Returns (null, null) when already terminated or when the dispatch failed because of
     * termination; (reply, TRUE) on success; (null, FALSE) on timeout, cancellation or a dispatch
     * error.
     */
    @Override
    public Pair<ReplyMessage<?>, Boolean> sendMessageToExecution(final ExecutionMessage repMsg, long timeout) throws InterruptedException {
        ReplyMessage<?> first = null;
        Boolean second = null;

        if (terminated) {
            return new Pair<>(null, null);
        }

        Future<ReplyMessage<?>> reply = executors.submit(new Callable<ReplyMessage<?>>() {
            @Override
            public ReplyMessage<?> call() {
                return notification.dispatch(repMsg);
            }
        });

        // The future is registered so sessionTerminated can cancel it; the waiters set is not
        // thread-safe, so every access synchronises on it.
        synchronized (waiters) {
            waiters.add(reply);
        }

        try {
            // With a timeout of zero or less, Future.get does not wait, so the call times out at
            // once unless the dispatch has already finished.
            first = reply.get(timeout, TimeUnit.MILLISECONDS);
            second = Boolean.TRUE;
        } catch (CancellationException ce) {
            // the dispatching has been cancelled, usually since the session has been terminated
            if (!terminated) {
                second = Boolean.FALSE;
            }
        } catch (ExecutionException ee) {
            // a problem occurred while dispatching the message
            if (!terminated) {
                second = Boolean.FALSE;
            }
        } catch (TimeoutException te) {
            // the specified timeout duration was exceeded
            if (!terminated) {
                second = Boolean.FALSE;
            }
        } finally {
            // Always unregistered, even after a failure, so the set does not grow with finished
            // dispatches.
            synchronized (waiters) {
                waiters.remove(reply);
            }
        }

        return new Pair<>(first, second);
    }

    /**
     * Action that gets executed when the execution session has been terminated.
     * <p>
     * Cancels all pending dispatchings and informs the notification that the corresponding execution has been
     * terminated.
     *
     * @param sessionId the ID of the terminated execution session
     */
    @Override
    public void sessionTerminated(String sessionId) {
        synchronized (waiters) {
            // Set inside the same monitor as the cancel loop so a sender that registers afterwards
            // is either cancelled here or sees the flag.
            terminated = true;

            for (Future<ReplyMessage<?>> reply : waiters) {
                // Interrupts the dispatching threads; waiting senders then get a
                // CancellationException and report null.
                reply.cancel(true);
            }
        }

        notification.executionTerminated(sessionId);
    }
}
