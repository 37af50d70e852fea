/*
 * Serves as the process-wide publisher of events to JMS channels, reached through current(), which
 * lazily builds one instance and connects it. Each publish increments a message counter used as
 * the message's sequence number, attaches the previous number on that channel, and records the
 * content in a per-channel memory so triggerResend can replay recent messages. Any publishing
 * failure closes and drops the client, and the next publish reconnects through connect(), which
 * also empties the memory.
 */
package coined.server.businesslogic;

import coined.server.ServerContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.log4j.Logger;

public class ChannelManager {
    static ChannelManager theInstance = null;
    private static Logger logger = Logger.getLogger(ChannelManager.class);
    ChannelClient theClient = null;
    /**
     * Seeded with the current time in milliseconds and raised by one per publish attempt; it is
     * both the "this" sequence number and the timestamp stored in remembered messages.
     */
    long messageCount = System.currentTimeMillis();

    protected static final long RETRY_INTERVAL = 300L;
    /**
     * Maps a channel ID to its remembered messages, oldest first.
     */
    private HashMap<String, LinkedList<MessageMemoryEntry>> rememberedMessages = new HashMap();
    /**
     * A window in sequence numbers, not time: an entry is outdated once it is more than 3000
     * numbers behind messageCount, counted over all channels.
     */
    private static final long MEMORY_SIZE = 3000L;
    
    public static ChannelManager current() {
        // Locks on the static logger so concurrent first calls create only one instance.
        synchronized (logger) {
            if (theInstance == null) {
                try {
                    theInstance = new ChannelManager();
                    theInstance.connect();
                } catch (Exception e) {
                    logger.error("Could not connet to JMS server -- will retry in 300ms.");
                }
            }

            return theInstance;
        }
    }

    public void connect() {
        ServerContext ctx = ServerContext.getInstance();
        // Only builds a client when none exists; building it opens no connection, which
        // ChannelClient creates on the first publish. A new client also replaces the message
        // memory, so after a reset prev restarts at 0.
        if (this.theClient == null) {
            try {
                this.theClient = new ChannelClient(ctx.getMqServer(), ctx.getMqPort(), ActiveMQConnection.DEFAULT_USER,
                        ActiveMQConnection.DEFAULT_PASSWORD);
                if (this.theClient != null) {
                    this.rememberedMessages = new HashMap();
                }
            }catch (Exception e) {
                logger.error("Problems with JMS infrastructure", e);
                resetConnection();
            }
        }
    }

    public void disconnect() {
        if (this.theClient == null) return;
        try {
            this.theClient.close();
        } catch (JMSException e) {
            e.printStackTrace();
        } finally {
            this.theClient = null;
        }
    }

    protected synchronized void triggerResend(String channelName, long resendFromTime, String sendToChannel)
    {
        StringBuffer result = new StringBuffer();
        result.append("<updateMessages>");
        // Appends every remembered entry of channelName newer than resendFromTime inside one
        // updateMessages element and publishes it to sendToChannel; an unknown channel gives an
        // empty element. For example entries 100, 101, 102 with resendFromTime 101 resend only
        // 102.
        LinkedList<MessageMemoryEntry> l = this.rememberedMessages.get(channelName);

        if (l != null) {
            Iterator<MessageMemoryEntry> channelContentIterator = l.iterator();
            while (channelContentIterator.hasNext()) {
                MessageMemoryEntry e = channelContentIterator.next();
                if (e.isNewerThan(resendFromTime)) {
                    result.append(e.asResendElementStr());
                }
            }
        }

        result.append("</updateMessages>");
        publishEvent(sendToChannel, result.toString());
    }

    public synchronized void publishEvent(String channelID, String simpleContent)
    {
        // The counter rises even if connecting fails and nothing is sent.
        if (this.theClient == null) connect();
        messageCount += 1L;
        if (this.theClient != null) {
            if (theInstance == null) {
                logger.warn("Tried to publish to " + channelID + " with an obsolete instance -- message will be discarded");
            }
            try {
                // prev is read before rememberMessage adds this message, so it names the previous
                // message on the same channel, or 0 for the first.
                this.theClient.publish(channelID, simpleContent, getNewestMessageTimeInQueue(channelID), messageCount);
                rememberMessage(channelID, simpleContent);
            }catch (Exception e) {
                logger.error("Problems with JMS infrastructure", e);
                resetConnection();
            }
        }
    }

    /**
     * Publish a message with integer and long properties which could be useful
     * for the client to know. These properties are transmitted as
     * "message-properties" in the message object.
     * 
     * @param channelID
     *            the channel to which to publish
     * @param msgType
     *            the message type
     * @param longProps map containing any long properties. Remember to
     *            include the properties userID and id into this map. The
     *            properties "prev" and "this" are added by this method.
     * @param simpleContent
     *            the payload of the message
     */
    public synchronized void publishEvent(String channelID, int msgType, HashMap<String, Long> longProps, String simpleContent) {
        if (this.theClient == null) connect();
        messageCount += 1L;
        if (this.theClient != null) {
            if (theInstance == null) {
                logger.warn("Tried to publish to " + channelID + " with an obsolete instance -- message will be discarded");
            }
            try {
                // Writes prev and this into the caller's map, so the map passed in is changed.
                longProps.put("prev", Long.valueOf(getNewestMessageTimeInQueue(channelID)));
                longProps.put("this", Long.valueOf(this.messageCount));
                
                // A missing id or userID is only logged; the message is still sent.
                if (!longProps.containsKey("id") || !longProps.containsKey("userID")) {
                    logger.error("Property ID or userID is missing. This will cause a client side error.");
                }
                
                this.theClient.publish(channelID, msgType, longProps, simpleContent);
                rememberMessage(channelID, simpleContent);
            } catch (Exception e) {
                logger.error("Problems with JMS infrastructure", e);
                // After a failure the client is closed and dropped, so the next publish calls
                // connect and builds a fresh one.
                resetConnection();
            }
        }
    }

    private long getNewestMessageTimeInQueue(String channelID)
    {
        LinkedList<MessageMemoryEntry> messageMemory = this.rememberedMessages.get(channelID);
        if ((messageMemory == null) || (messageMemory.isEmpty())) {
            return 0L;
        }

        return messageMemory.getLast().getTimeStamp();
    }

    private class MessageMemoryEntry
    {
        private String simpleContent;
        private long creationTimeStamp;

        public MessageMemoryEntry(String aSimpleContent)
        {
            this.simpleContent = aSimpleContent;
            // The timestamp is the message counter at creation, already incremented for this
            // publish, so it equals the "this" property sent.
            this.creationTimeStamp = ChannelManager.this.messageCount;
        }

        public long getTimeStamp() {
            return this.creationTimeStamp;
        }

        public String asResendElementStr() {
            String result = "<resentMessage>";
            result = result + this.creationTimeStamp + "-" + this.simpleContent;
            result = result + "</resentMessage>";

            return result;
        }

        public boolean isNewerThan(long aTime) {
            if (this.creationTimeStamp > aTime) return true;
            return false;
        }

        public boolean isOutdated() {
            // Example: with messageCount at 10000, an entry stamped 6999 is outdated while one
            // stamped 7000 is kept.
            if (this.creationTimeStamp < ChannelManager.this.messageCount - ChannelManager.MEMORY_SIZE) return true;
            return false;
        }
    }

    private void rememberMessage(String channelID, String simpleContent)
    {
        LinkedList<MessageMemoryEntry> messageMemory = this.rememberedMessages.get(channelID);
        if (messageMemory == null) {
            messageMemory = new LinkedList<>();
        }
        messageMemory.add(new MessageMemoryEntry(simpleContent));

        // Trims from the front only, which works because entries are added in increasing counter
        // order.
        while ((!messageMemory.isEmpty()) && (messageMemory.getFirst().isOutdated()))
            messageMemory.removeFirst();
        this.rememberedMessages.put(channelID, messageMemory);
    }

    public void resetConnection()
    {
        if (this.theClient != null) try {
                this.theClient.close();
            }catch (JMSException e) {
                logger.error("Problems to disconnect from JMS");
            }finally {
                this.theClient = null;
            }
    }

    protected void finalize()
            throws Throwable {
        super.finalize();
        if (this.theClient != null) this.theClient.close();
        this.theClient = null;
    }

    public long getMessageCount()
    {
        return this.messageCount;
    }
}
