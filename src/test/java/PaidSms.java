/*
 * A message connection that accepts every send and keeps each sent message, so a purchase made
 * over sms counts as paid during a test. register installs it as the handler for the sms scheme,
 * and unregister removes it again. open hands back this same object, so every connection the game
 * opens shares the one sent list. A test registers it before opening the store and unregisters it
 * in a finally block.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test-side sms: connection whose sends succeed, so a purchase gets paid. Registered for the sms
 * scheme only while a test needs it; the game's own connection answers unpaid.
 */
class PaidSms extends ConnectorAdapter implements MessageConnection {

   /**
    * Messages in send order; a test reads elementAt(1) as the second message of a purchase.
    */
   final Vector sent = new Vector();

   PaidSms register() {
      // Returns this so that construction and registration fit in one expression.
      ImplFactory.registerGCF("sms", this);
      return this;
   }

   void unregister() {
      // Called from a finally block, so a failing test still restores the game's own sms handling.
      ImplFactory.unregistedGCF("sms", this);
   }

   /**
    * Name, mode and timeouts are ignored.
    */
   public Connection open(String name, int mode, boolean timeouts) {
      return this;
   }

   /**
    * The type is ignored; the address stays null until the game calls setAddress.
    */
   public Message newMessage(String type) {
      return new Text();
   }

   public Message newMessage(String type, String address) {
      return new Text();
   }

   public int numberOfSegments(Message message) {
      return 1;
   }

   public Message receive() throws IOException {
      throw new IOException("sends only");
   }

   /**
    * Never throws, so every send reads as a success.
    */
   public void send(Message message) {
      this.sent.addElement(message);
   }

   public void setMessageListener(MessageListener listener) {
   }

   public void close() {
   }

   static class Text implements TextMessage {
      String address;
      String payload;

      public String getAddress() {
         return this.address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public Date getTimestamp() {
         return null;
      }

      public String getPayloadText() {
         return this.payload;
      }

      public void setPayloadText(String payload) {
         this.payload = payload;
      }
   }
}
