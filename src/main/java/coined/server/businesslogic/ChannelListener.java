/*
 * Receives JMS messages for one channel, extracts the text of TextMessages and passes it to
 * digestMessageContent, which subclasses can override to act on it.
 */
package coined.server.businesslogic;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ChannelListener
        implements MessageListener {
    String channelName = null;
    
    public ChannelListener(String channelName) {
        this.channelName = channelName;
    }
    
    public void onMessage(Message message) {
        // Messages of any other type are ignored; if reading the text fails, the error is printed
        // and the message is dropped.
        if ((message instanceof TextMessage)) {
            String text = "";
            try {
                text = ((TextMessage) message).getText();
            } catch (JMSException e) {
                System.out.println("Problems processing text message");
                e.printStackTrace();
                return;
            }
            
            digestMessageContent(text);
        }
    }
    
    protected void digestMessageContent(String text) {
        try {
            Logger.getLogger(ChannelListener.class);
        } catch (Exception e) {
        }
    }
}
