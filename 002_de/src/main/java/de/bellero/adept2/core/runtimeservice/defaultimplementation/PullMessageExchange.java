package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link ExecutionMessageReceiver} based on pull technology.
 *
 **/
public class PullMessageExchange implements ExecutionMessageReceiver {

    /**
     * Guards requests, requestSenders and replies; every access to them takes this lock. It is
     * fair, so blocked threads get it in arrival order.
     */
    protected final Lock lock;

    /**
     * All requests that have not been handled so far.
     *
     */
    protected final List<ExecutionMessage> requests;

    /**
     * The conditions that the corresponding requesting threads are waiting for.
     *
     */
    protected final Map<ExecutionMessage, Condition> requestSenders;

    /**
     * All replies which have not been retrieved by their corresponding requesting threads so far.
     *
     */
    protected final Map<Long, ReplyMessage<?>> replies;

    /**
     * A flag indicating whether this exchange has been terminated.
     *
     */
    protected volatile boolean terminated;

    /**
     * Constructor
     *
     */
    public PullMessageExchange() {
        super();

        // A fair lock lets waiting senders and repliers take turns in arrival order instead of
        // letting one thread barge in repeatedly.
        lock = new ReentrantLock(true);
        requests = new ArrayList<>();
        requestSenders = new HashMap<>();
        replies = new HashMap<>();
        terminated = false;
    }

    @Override
    public void sendMessageToExecution(ExecutionMessage msg) {
        // After termination, one-way messages are dropped without being queued.
        if (!terminated) {
            lock.lock();
            try {
                requests.add(msg);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns (null, null) once terminated, (reply, TRUE) when a reply arrived, and (null, FALSE)
     * or (null, null) when the wait ends without one; null means the session was terminated
     * meanwhile.
     */
    @Override
    public Pair<ReplyMessage<?>, Boolean> sendMessageToExecution(ExecutionMessage msg, long timeout) throws InterruptedException {
        ReplyMessage<?> first = null;
        Boolean second = null;

        if (terminated) {
            return new Pair<>(null, null);
        }

        // The condition must be created and registered under the same lock that replyMessage
        // holds, so a reply can never be posted between registering and waiting.
        lock.lock();
        try {
            if (terminated) {
                return new Pair<>(null, null);
            }
            Condition reply = lock.newCondition();
            requests.add(msg);
            requestSenders.put(msg, reply);

            // A timeout of zero or less waits without limit; only a reply or sessionTerminated
            // wakes the thread then.
            if (timeout > 0) {
                // wait only so long
                second = reply.await(timeout, TimeUnit.MILLISECONDS);
            } else {
                // wait no matter how long (except the execution is terminated)
                reply.await();
            }

            // retrieve the reply
            first = replies.remove(msg.getMessageID());
            // A missing reply means a timeout, a spurious wakeup or termination; the request is
            // withdrawn so a later reply is not handed to a thread that has stopped waiting.
            if (first == null) {
                // no reply, clean up the request
                requests.remove(msg);
                requestSenders.remove(msg);
                // On termination the result is reported as unknown (null), not as a plain timeout
                // (FALSE).
                if (terminated) {
                    second = null;
                }
            } else {
                // Also overrides a FALSE from await when the reply slipped in just as the timeout
                // expired.
                second = Boolean.TRUE;
            }

            return new Pair<>(first, second);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides all pushed messages so far which have not been replied yet. Messages that do not wait for a reply are
     * contained once and removed afterwards.
     *
     * @return all pushed messages which have not been replied yet
     */
    public List<ExecutionMessage> getUnrepliedRequests() {
        // Returns a snapshot. One-way messages are removed after delivery, but messages awaiting a
        // reply stay queued until replyMessage consumes them.
        lock.lock();
        try {
            List<ExecutionMessage> ret = new ArrayList<>(requests);
            Iterator<ExecutionMessage> iterator = requests.iterator();
            while (iterator.hasNext()) {
                ExecutionMessage current = iterator.next();
                if (!requestSenders.containsKey(current)) {
                    // nobody waits for a reply to this message, so it is handled by delivering it
                    iterator.remove();
                }
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends the {@code reply} message. The reply is handed over to the first request that is still waiting for a reply
     * and the corresponding requesting thread is woken up.
     * <p>
     * If no request is waiting for a reply, nothing happens and {@code false} is returned.
     *
     * @param reply the reply message to hand over
     * @return whether the reply has been handed over to a waiting request
     */
    public boolean replyMessage(ReplyMessage<?> reply) {
        // Replies are matched by order, not by message ID: the reply goes to the oldest request
        // that still has a waiting sender.
        boolean replied = false;

        lock.lock();
        try {
            Condition requestor = null;
            ExecutionMessage current = null;

            Iterator<ExecutionMessage> iterator = requests.iterator();
            while (iterator.hasNext()) {
                current = iterator.next();

                // Requests without a sender are one-way messages and are skipped; they are never
                // matched with a reply.
                if (requestSenders.containsKey(current)) {
                    iterator.remove();
                    requestor = requestSenders.remove(current);
                    break;
                }
            }

            if ((null != requestor) && (null != current)) {
                // The reply must be stored before signalling, because the woken thread looks it up
                // by message ID as soon as it gets the lock.
                replies.put(current.getMessageID(), reply);
                requestor.signalAll();
            }

            replied = (null != requestor);
        } finally {
            lock.unlock();
        }

        return replied;
    }

    /**
     * Action that gets executed when the execution session has been terminated.
     * <p>
     * Wakes up all requesting threads and clears the waiting requestors.
     *
     * @param sessionId the ID of the terminated execution session
     */
    @Override
    public void sessionTerminated(String sessionId) {
        // The flag is set under the lock so no sender can register after the signal sweep and then
        // wait forever.
        lock.lock();
        try {
            terminated = true;

            for (Condition sender : requestSenders.values()) {
                sender.signalAll();
            }
            // Cleared senders find no reply and so clean up their own request entries.
            requestSenders.clear();
        } finally {
            lock.unlock();
        }
    }
}
