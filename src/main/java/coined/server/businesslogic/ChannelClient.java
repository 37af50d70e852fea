/*
 * Wraps an ActiveMQ JMS connection for publishing text messages to topics and attaching listeners
 * to them. One lazily created connection and one shared session serve every channel: the first
 * publish or register opens both, and each publish builds a short-lived producer that is closed
 * after sending. Consumers are kept per channel name in the receivers map, so a channel is
 * subscribed at most once. As a thread, run only idles until setRunning(false) clears the running
 * flag, after which it closes session, connection and all consumers.
 */
package coined.server.businesslogic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

public class ChannelClient extends Thread {
    /**
     * Acknowledgement mode and transacted flag are both handed to createSession; with transacted
     * true each send is followed by a commit.
     */
    protected int ackMode = Session.AUTO_ACKNOWLEDGE;
    protected String clientID;
    public Connection connection;
    protected String consumerName = "James";
    /**
     * Selects persistent or non-persistent delivery in createProducer.
     */
    protected boolean durable = false;
    private String pwd = ActiveMQConnection.DEFAULT_PASSWORD;
    private HashMap<String, MessageConsumer> receivers;
    private Session session;
    protected boolean transacted = false;
    private String url = "tcp://localhost:61616";
    private String user = ActiveMQConnection.DEFAULT_USER;
    protected boolean verbose = true;
    /**
     * Gates publish and register and keeps the run loop alive; it starts true in both
     * constructors.
     */
    private boolean running;
    
    public ChannelClient() {
        this.receivers = new HashMap();
        
        this.running = true;
        // Prefixes the name with the creation time in milliseconds, so clients made in different
        // milliseconds get different IDs.
        this.clientID = (String.valueOf(System.currentTimeMillis()) + "coidServer");
    }
    
    public ChannelClient(String hostName, String port, String userName, String password) {
        this.url = ("tcp://" + hostName + ":" + port);
        this.user = userName;
        this.pwd = password;
        
        this.receivers = new HashMap();
        
        this.running = true;
        this.clientID = (String.valueOf(System.currentTimeMillis()) + userName);
    }
    
    public void publish(String channelName, String text)
            throws JMSException {
        // Sends with prev and this both 0.
        publish(channelName, text, 0L, 0L);
    }
    
    public void publish(String channelName, String text, long prev, long self) throws JMSException {
        if ((isRunning()) && (channelName != null) && (text != null)) {
            // Called before this.session is read so that the shared session, and the connection
            // behind it, exist; getSession ignores the channel name.
            getSession(channelName);
            Destination destination = this.session.createTopic(channelName);
            
            MessageProducer producer = createProducer(destination, getSession(channelName));
            // Messages not delivered within 300000 ms, five minutes, expire on the broker.
            producer.setTimeToLive(300000L);
            TextMessage message = getSession(channelName).createTextMessage();
            message.setText(text);
            
            // store prev message id
            message.setLongProperty("prev", prev);
            
            // store this message id
            message.setLongProperty("this", self);
        
            if (this.verbose) {
                String msg = message.getText();
                // Only the console output is shortened: text over 50 characters is cut to its
                // first 50 plus "...", while the message itself is sent in full.
                if (msg.length() > 50) {
                    msg = msg.substring(0, 50) + "...";
                }
                
                System.out.println("Sending message on " + channelName + ": " + msg);
            }
            
            try {
                producer.send(message);
                // The producer is closed in finally even if send or commit throws, so each call
                // leaves no producer open.
                if (this.transacted == true) getSession(channelName).commit();
            } finally {
                producer.close();
            }
        }
    }
    
    /**
     * Publish a message with integer and long properties which could be useful
     * for the client to know. These properties are transmitted as
     * "message-properties" in the message object.
     * 
     * @param channelName
     *            the channel to which to publish
     * @param msgType
     *            the message type, sent as the int property "msgType"
     * @param longProperties map containing any long properties. Remember to
     *            include the properties userID and id into this map.
     * @param text
     *            the payload of the message
     * @throws JMSException
     */
    public void publish(String channelName, int msgType, HashMap<String, Long> longProperties, String text) throws JMSException {
        // Does nothing when the client is stopped or channel or text is null. Every entry of
        // longProperties becomes a long message property, and msgType is then set as an int
        // property.
        if ((isRunning()) && (channelName != null) && (text != null)) {
            getSession(channelName);
            Destination destination = this.session.createTopic(channelName);
            
            MessageProducer producer = createProducer(destination, getSession(channelName));
            producer.setTimeToLive(300000L);
            TextMessage message = getSession(channelName).createTextMessage();
            message.setText(text);
            
            // store other message properties
            for (String propName : longProperties.keySet()) {
                message.setLongProperty(propName, longProperties.get(propName));
            }
            message.setIntProperty("msgType", msgType);
        
            if (this.verbose) {
                String msg = message.getText();
                if (msg.length() > 50) {
                    msg = msg.substring(0, 50) + "...";
                }
                
                System.out.println("Sending message on " + channelName + ": " + msg);
            }
            
            try {
                producer.send(message);
                if (this.transacted == true) getSession(channelName).commit();
            } finally {
                producer.close();
            }
        }
    }
    
    public synchronized void register(String channelName, ChannelListener listener) throws JMSException {
        if (!isRunning()) return;
        
        System.out.println("Enter synchronized register " + Thread.currentThread().toString());
        // A channel that already has a consumer is skipped, so registering a second listener for
        // the same name leaves the first in place. The listener is set on the consumer, so JMS
        // delivers that topic's messages to it asynchronously.
        if ((channelName != null) && (!getReceivers().containsKey(channelName))) {
            getSession(channelName);
            Destination destination = this.session.createTopic(channelName);
            
            MessageConsumer consumer = this.session.createConsumer(destination);
            
            consumer.setMessageListener(listener);
            
            addToReceivers(channelName, consumer);
            System.out.println("Receiver '" + channelName + "' opened");
        }
        System.out.println("Leave synchronized register " + Thread.currentThread().toString());
    }
    
    public synchronized void deregister(String channelName) throws JMSException {
        System.out.println("Channel name not null: " + (channelName != null) + " " + Thread.currentThread().toString());
        // The entry is removed in finally, so a consumer whose close throws is still forgotten and
        // the channel can be registered again.
        if ((channelName != null) && (getReceivers().containsKey(channelName))) try {
                getReceivers().get(channelName).close();
                System.out.println("Receiver '" + channelName + "' closed");
            }finally {
                // ensure at least that the channel gets removed from the known
                // channels
                removeFromReceivers(channelName);
            }
    }
    
    private synchronized void deregisterAll() throws JMSException {
        // Iterates over a copy of the keys because deregister removes entries from the map while
        // the loop runs.
        Set<String> currentReceivers = new HashSet();
        currentReceivers.addAll(getReceivers().keySet());
        
        Iterator<String> iter = currentReceivers.iterator();
        while (iter.hasNext())
            deregister(iter.next());
    }
    
    /**
     * Order: session, then connection, then every consumer under the receivers lock, after which
     * the map is set to null.
     */
    public void close() throws JMSException {
        System.out.println("in ChannelClient.close()");
        closeSession();
        closeConnection();
        
        synchronized (this.receivers) {
            deregisterAll();
            setReceivers(null);
        }
    }
    
    private void closeConnection() throws JMSException {
        if (this.connection != null)
            try {
                this.connection.close();
            }finally {
                this.connection = null;
            }
    }
    
    public void run() {
        this.running = true;
        // Polls the flag every 100 ms; an interrupt ends the thread at once without calling close.
        while (this.running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
        
        try {
            close();
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }
    
    private void closeSession() throws JMSException {
        if (this.session != null)
            try {
                this.session.close();
            }finally {
                this.session = null;
            }
    }
    
    protected MessageProducer createProducer(Destination dest, Session session)
            throws JMSException {
        MessageProducer producer = session.createProducer(dest);
        // durable maps to PERSISTENT, otherwise NON_PERSISTENT, which is what applies while
        // durable keeps its initial false.
        if (this.durable) {
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
        } else {
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        }
        return producer;
    }
    
    protected Connection getConnection() throws JMSException {
        // Creates and starts the connection on first use; starting it is needed for consumers to
        // receive messages.
        if (this.connection == null) {
            ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(this.user, this.pwd, this.url);
            
            this.connection = connectionFactory.createConnection();
            this.connection.start();
        }
        return this.connection;
    }
    
    private Session getSession(String channelName) throws JMSException {
        if (this.session == null) {
            this.session = getConnection().createSession(this.transacted, this.ackMode);
        }
        return this.session;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    /**
     * Keeps the first consumer for a key; a second put for the same channel is ignored.
     */
    private synchronized void addToReceivers(String key, MessageConsumer value) {
        if (!this.receivers.containsKey(key)) {
            this.receivers.put(key, value);
        }
    }
    
    private synchronized void removeFromReceivers(Object key) {
        if (this.receivers.containsKey(key)) {
            this.receivers.remove(key);
        }
    }
    
    private synchronized HashMap<String, MessageConsumer> getReceivers() {
        return this.receivers;
    }
    
    protected void setRunning(boolean running) {
        this.running = running;
    }
    
    private void setReceivers(HashMap<String, MessageConsumer> receivers) {
        this.receivers = receivers;
    }
}
