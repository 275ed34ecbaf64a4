/*
 * Polls one folder of a mail store, turns each message into a MailEvent, forwards it and deletes
 * the messages whose events were consumed. The constructor only validates and reads the
 * configuration, while setConfiguration(conf, id) reads it again and also requires the poll time
 * and the protocol. On each call, checkForAndHandleEvent connects or reuses the store, opens the
 * folder for writing, walks its messages and closes the folder with expunge. It then closes the
 * store unless the connection is kept and the thread was not interrupted. The first timeout is
 * logged once, and the exception then travels outward through the nested catches without being
 * logged again. terminate closes the store itself only when no polling thread is running.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.events.sources.PollingMailSource;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.configuration2.Configuration;

public class MailEventSource extends AbstractEventSource<MailEvent> implements PollingMailSource
{
    /**
     * Boxed so that null means "not configured"; verifyConfigurationValues rejects null, and
     * getPollTime unboxes it.
     */
    protected Long pollTime;
    /**
     * Stays null until StartPoint is configured, and getStartTime unboxes it, so it has to be set
     * before that call.
     */
    protected Long startPoint;
    /**
     * When false, the store is closed at the end of every poll, and each poll opens a fresh
     * connection.
     */
    protected boolean keepConnection;
    protected String protocol;
    protected String host;
    /**
     * Stays 0 unless Port is configured; it is passed unchanged to Store.connect.
     */
    protected int port;
    protected String userName;
    protected String password;
    protected String folderName;
    /**
     * Applied as the mail.<protocol>.timeout session property, and only when greater than zero.
     */
    protected long timeout;
    
    /**
     * Taken once from the event manager and handed to every MailEventImpl this source creates.
     */
    protected final URI[] eventManagerURIs;
    
    /**
     * Null while there is no connection; with KeepConnection it is reused across polls until it
     * disconnects or closeStore runs.
     */
    protected Store store;
    
    public MailEventSource(Configuration conf, EventManager eventManager, Registry registry) 
        throws ConfigurationException
    {
        this(conf, eventManager, registry, PollingMailSource.class);
    }
    
    /**
     * confDesc lets a subclass validate against a different configuration description than
     * PollingMailSource.
     */
    protected MailEventSource(Configuration conf, EventManager eventManager, Registry registry, Class<?> confDesc) 
        throws ConfigurationException
    {
        super(registry, MailEvent.class.getSimpleName());
        this.eventManagerURIs = eventManager.getURIs();
        
        ConfigurationDescriptionTools.validateConfiguration(conf, confDesc, true, sourceType);
        // Passing false reads the values without requiring PollTime and Protocol; that check
        // happens only in setConfiguration(conf, id).
        setConfiguration(conf, false);
    }
    
    protected void setConfiguration(Configuration conf, boolean completed) 
        throws ConfigurationException
    {
        // Each field is overwritten only when its key is present, so a later call with only Host
        // set keeps the earlier PollTime, Port and the other values.
        if (conf.containsKey("PollTime")) this.pollTime = conf.getLong("PollTime");
        if (conf.containsKey("StartPoint")) this.startPoint = conf.getLong("StartPoint");
        if (conf.containsKey("KeepConnection")) this.keepConnection = conf.getBoolean("KeepConnection");
        if (conf.containsKey("Protocol")) this.protocol = conf.getString("Protocol");
        if (conf.containsKey("Host")) this.host = conf.getString("Host");
        if (conf.containsKey("Port")) this.port = conf.getInt("Port");
        // Read as an int and widened to the long field.
        if (conf.containsKey("Timeout")) this.timeout = conf.getInt("Timeout");
        if (conf.containsKey("UserName")) this.userName = conf.getString("UserName");
        if (conf.containsKey("Password")) this.password = conf.getString("Password");
        if (conf.containsKey("Folder")) this.folderName = conf.getString("Folder");
        
        if (completed) verifyConfigurationValues();
    }
    
    /**
     * Only the first missing property is reported: if PollTime is null, Protocol is not checked
     * until PollTime is set.
     */
    protected void verifyConfigurationValues() throws ConfigurationException
    {
        String msg = null;
        if (this.pollTime == null) 
        {
            msg = "The poll time needs to be set for event source '%s': %s.";
            msg = String.format(msg, getHierarchicalSourceName(), "PollTime");
        }
        else if (!ConfigurationTools.stringValid(this.protocol)) 
        {
            msg = "The protocol for the mail storage needs to be set for event source '%s': %s.";
            msg = String.format(msg, getHierarchicalSourceName(), "Protocol");
        }
        if (msg != null)
        {
            throw new PropertyNotSetException(msg);
        }
    }
    
    @Override
    public void setConfiguration(Configuration conf, String id) 
        throws ConfigurationException
    {
        // The base configuration is applied first; then this source's fields are read and verified
        // together.
        super.setConfiguration(conf, id);
        setConfiguration(conf, true);
    }
    
    @Override
    public long getPollTime() { return this.pollTime; }

    @Override
    public long getStartTime() { return this.startPoint; }
    
    @Override
    public void init() { /*NOP*/ }

    @Override
    public void checkForAndHandleEvent()
    {
        // Set by the innermost catch that logs a timeout; each outer catch that sees it set
        // rethrows without logging, and the outermost catch returns silently. For example, a
        // timeout on a message is logged at the message level, rethrown through the folder and
        // store catches, and ends the poll after the folder and store cleanup have run.
        boolean timeoutHandled = false;
        
        try
        {
            // Reuses the current store when it is still connected, otherwise builds a new session
            // and store.
            connectToStore();
            
            try
            {
                final Folder folder = openFolder();
                
                try
                {
                    // All messages are fetched at once; messages flagged as deleted in this poll
                    // are expunged when the folder closes, so they are absent from the next poll.
                    final Message[] messages = folder.getMessages();
                    Message message;
                    MailEvent event;
                    
                    messageLoop: for (int index = 0; index < messages.length; index++)
                    {
                        // isInterrupted leaves the flag set, so the finally block below still sees
                        // it and closes the store.
                        if (Thread.currentThread().isInterrupted())
                        {
                            String msg = "Interrupted while polling messages for '%s' at %,d.";
                            logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                            break;
                        }
                        
                        String subject = null;
                        try
                        {
                            String msg = "Polling '%s' returns a message at %,d.";
                            logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                            message = messages[index];
                            // Fetched before the event is created so that the catch blocks can
                            // name the message; it stays null if getSubject itself fails.
                            subject = message.getSubject();
                            
                            event = createMailEvent(message);
                            
                            // Checked again after event creation, so an interruption that arrives
                            // while the message content is read stops the loop before forwarding.
                            if (Thread.currentThread().isInterrupted())
                            {
                                msg = "Interrupted while polling messages for '%s' at %,d.";
                                logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                                break;
                            }
                            
                            // A null event leaves the message neither forwarded nor flagged, so it
                            // is met again on the next poll.
                            if (event != null)
                            {
                                msg = "Handling event '%s/%s' occurred at %,d.";
                                logger.finest(String.format(msg, getHierarchicalSourceName(), event.getID(), 
                                        System.currentTimeMillis()));
                                // The message of a consumed event is flagged as deleted, so closing the
                                // folder removes it and the next poll does not handle it again.
                                if (forwardEvent(event, false, true))
                                    message.setFlag(Flags.Flag.DELETED, true);
                                
                                // Checks the interruption flag of the current thread without resetting it.
                                if (Thread.currentThread().isInterrupted()) break messageLoop;
                            }
                        }
                        catch (MessagingException me)
                        {
                            String msg = "Creating the event for message '%s' of folder '%s' of " 
                                    + "message store (protocol: %s, host: %s, port: %d, user: %s) for " 
                                    + "event source '%s' failed%s";
                            // A timeout aborts the whole poll rather than skipping one message,
                            // because the rethrown exception leaves the loop and reaches the
                            // folder-level catch.
                            if (timeoutHandled || timedOut(me))
                            {
                                if (!timeoutHandled)
                                {
                                    String msg2 = " due to a timeout. Aborting current iteration, message "
                                            + "polling will continue.";
                                    msg = String.format(msg, subject, this.folderName, this.protocol, this.host, 
                                            this.port, this.userName, getHierarchicalSourceName(), msg2);
                                    logger.log(Level.INFO, msg, me);
                                    timeoutHandled = true;
                                }
                                throw me;
                            }
                            // Any other messaging failure skips only this message; it is not
                            // flagged as deleted, so the next poll tries it again.
                            String msg2 = ". Message handling and polling will continue.";
                            msg = String.format(msg, subject, this.folderName, this.protocol, this.host, 
                                    this.port, this.userName, getHierarchicalSourceName(), msg2);
                            logger.log(Level.INFO, msg, me);
                        }
                        catch (IOException ioe)
                        {
                            String msg = "Retrieving the content of message '%s' of folder '%s' of message store "
                                    + "(protocol: %s, host: %s, port: %d, user: %s) failed for event source "
                                    + "'%s' failed. Message handling and polling will continue.";
                            msg = String.format(msg, subject, this.folderName, this.protocol, this.host, this.port, 
                                    this.userName, getHierarchicalSourceName());
                            logger.log(Level.INFO, msg, ioe);
                        }
                    }
                }
                catch (MessagingException me)
                {
                    String msg = "Retrieving the messages of folder '%s' of message store "
                            + " (protocol: %s, host: %s, port: %d, user: %s) for event source '%s' failed%s. "
                            + "Polling will continue.";
                    if (timeoutHandled || timedOut(me))
                    {
                        if (!timeoutHandled)
                        {
                            String msg2 = " due to a timeout";
                            msg = String.format(msg, this.folderName, this.protocol, this.host, this.port, 
                                    this.userName, getHierarchicalSourceName(), msg2);
                            logger.log(Level.INFO, msg, me);
                            timeoutHandled = true;
                        }
                        throw me;
                    }
                    String msg2 = "";
                    msg = String.format(msg, this.folderName, this.protocol, this.host, this.port, 
                            this.userName, getHierarchicalSourceName(), msg2);
                    logger.log(Level.INFO, msg, me);
                }
                catch (EventHandlingException ehe)
                {
                    String msg = "Handling the event of event source '%s' for messages of folder '%s' of " 
                            + "message store (protocol: %s, host: %s, port: %d, user: %s) failed. Polling "
                            + "will continue.";
                    msg = String.format(msg, getHierarchicalSourceName(), this.folderName, this.protocol, this.host, 
                            this.port, this.userName);
                    logger.log(Level.INFO, msg, ehe);
                }
                finally
                {
                    // Runs on every exit from the loop, including a propagating timeout; a failure
                    // while closing reaches the catch below.
                    close(folder);
                }
            }
            catch (MessagingException me)
            {
                String msg = "Retrieving the folder '%s' of message store (protocol: %s, host: %s, port: %d, " 
                        + "user: %s) failed for event source '%s' failed%s. Polling will continue.";
                if (timeoutHandled || timedOut(me))
                {
                    if (!timeoutHandled)
                    {
                        String msg2 = " due to a timeout";
                        msg = String.format(msg, this.folderName, this.protocol, this.host, this.port, this.userName, 
                                getHierarchicalSourceName(), msg2);
                        logger.log(Level.INFO, msg, me);
                        timeoutHandled = true;
                    }
                    throw me;
                }
                String msg2 = "";
                msg = String.format(msg, this.folderName, this.protocol, this.host, this.port, this.userName, 
                        getHierarchicalSourceName(), msg2);
                logger.log(Level.INFO, msg, me);
            }
            finally
            {
                /*
                 * Closes the connection when interrupted (resetting the interruption flag) or when
                 * the connection is not to be kept.
                 */
                if (Thread.interrupted() || !this.keepConnection) 
                {
                    closeStore();
                    String msg = "Closed message store for event '%s' at %,d.";
                    logger.finest(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                }
            }
        }
        catch (MessagingException me)
        {
            // A timeout logged by an inner level has already been reported, so it is not reported
            // a second time here.
            if (timeoutHandled) return;
            
            String msg = "Retrieving the connection to message store failed (protocol: %s, host: %s, " 
                    + "port: %d, user: %s) for event source '%s/%s/%s'" + "failed%s. Polling will continue.";
            String msg2;
            if (timedOut(me)) msg2 = " due to a timeout";
            else msg2 = "";
            // Names the source by event type, type and ID instead of the hierarchical name used by
            // the inner messages.
            msg = String.format(msg, this.protocol, this.host, this.port, this.userName, this.eventType, 
                    getType(), getID(), msg2);
            logger.log(Level.INFO, msg, me);
        }
    }

    @Override
    public void terminate()
    {
        boolean inactive = true;

        String msg = "Terminating mail event source '%s'.";
        this.logger.finer(String.format(msg, getHierarchicalSourceName()));
        
        // The interrupt and the check of the thread field are done under the read lock of
        // threadLock.
        this.threadLock.readLock().lock();
        try
        {
            maskedInterrupt();
            inactive = this.thread == null;
        }
        finally
        {
            this.threadLock.readLock().unlock();
        }

        if (inactive)
        {
            // No thread of this event source is running, so the store has to be closed here.
            try
            {
                closeStore();
                msg = "Closed mail store when terminating mail event source '%s'.";
                this.logger.finest(String.format(msg, getHierarchicalSourceName()));
            }
            catch (MessagingException me)
            {
                msg = "Got an exception while closing the store (protocol: %s, host: %s, port: %d, user: %s) "
                        + "when terminating event source '%s/%s/%s'. Ignoring exception.";
                msg = String.format(msg, this.protocol, this.host, this.port, this.userName, 
                        this.eventType, getType(), getID());
                this.logger.log(Level.INFO, msg, me);
                
            }
        }
    }
    
    /**
     * The message is read while the event is built, so messaging or content failures surface here
     * and are handled per message by the polling loop.
     */
    protected MailEvent createMailEvent(Message message) 
        throws MessagingException, IOException
    {
        return new MailEventImpl(this.eventManagerURIs, this.eventType, getType(), getID(), message, this.logger);
    }
    
    @Override
    @SuppressWarnings("unused")
    protected boolean nextHandler(MailEvent event, boolean consumed, boolean concurrent) { return true; }
    
    protected void connectToStore() throws MessagingException
    {
        // A store that has lost its connection is replaced by a new one from a new session rather
        // than reconnected.
        if (this.store == null || !this.store.isConnected())
        {
            final Properties props = new Properties();
            final String timeoutPropName = "mail.%s.timeout";
            // For example, protocol "imap" with timeout 30000 sets mail.imap.timeout to "30000"; a
            // timeout of 0 sets no property and the library default applies.
            if (this.timeout > 0) 
                props.setProperty(String.format(timeoutPropName, this.protocol), Long.toString(this.timeout));
            // A session of its own per connection, so the timeout of this source takes effect
            // (the shared default session would keep the properties of its first creator).
            final Session session = Session.getInstance(props);
            // An unknown protocol makes JavaMail throw NoSuchProviderException, which is a
            // MessagingException and is handled by the callers' catches.
            this.store = session.getStore(this.protocol);
            this.store.connect(this.host, this.port, this.userName, this.password);
        }
    }
    
    protected void closeStore() throws MessagingException
    {
        if (this.store != null)
        {
            if (this.store.isConnected()) this.store.close();
            // Clearing the reference makes the next connectToStore build a fresh session and
            // store.
            this.store = null;
        }
    }
    
    protected Folder openFolder() throws MessagingException
    {
        // Requires a connected store, so it is only called after connectToStore.
        final Folder folder = this.store.getFolder(this.folderName);
        // Read-write mode is needed so that the DELETED flag can be set and the messages expunged
        // on close.
        folder.open(Folder.READ_WRITE);
        return folder;
    }
    
    protected void close(final Folder folder) throws MessagingException
    {
        // Closing with true expunges the messages flagged as deleted, and the isOpen check avoids
        // the IllegalStateException JavaMail throws when closing an already closed folder.
        if (folder.isOpen()) folder.close(true);
    }
    
    /**
     * Searches the whole exception chain: the direct cause and the next exception of a
     * MessagingException are tested first, then the message text, then both branches recursively.
     * For example, a MessagingException whose cause is a SocketTimeoutException returns true at
     * the first check, because that is an InterruptedIOException; null ends the recursion with
     * false.
     */
    protected boolean timedOut(final Throwable t)
    {
        boolean ret = false;
        if (t != null)
        {
            String message = t.getMessage();
            Throwable cause = t.getCause();
            Exception next = null;
            
            if (cause instanceof InterruptedIOException) return true;
            
            if (t instanceof MessagingException) next = ((MessagingException) t).getNextException();
            if (next instanceof InterruptedIOException) return true;
            
            // Catches timeouts that only survive as text, for example when an exception was
            // wrapped with the original's description but without the original as its cause.
            if (message != null && message.contains(SocketTimeoutException.class.getSimpleName()))
                return true;
            
            ret = timedOut(cause) || timedOut(next);
        }
        return ret;
    }
}
