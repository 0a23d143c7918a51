/*
 * Builds one multipart MMS from parts added one at a time, either an image read from a resource or
 * a UTF-8 text, and sends it to a recipient on its own thread. The parts stay in partList after
 * sending, so a later send includes them again. Results and errors go through alert to caller,
 * which must be set before any part is added or a message is sent.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public class MMSSender implements StringConstants,Runnable{
	
	public IQHappyHolidays app;
	public Vector partList=new Vector();
	public int partCount=0;
	public String recipient;
	public IQRecipients caller;
	
	public MMSSender(IQHappyHolidays app){
		this.app=app;
	}
	
	public void run(){
		System.out.println("Sending on other thread");
		sendMMS(recipient);
	}
	public void startSendMMS(String recipient){
		// The recipient is kept in a field that run reads on the new thread.
		this.recipient=recipient;
		Thread t=new Thread(this);
		t.start();
	}
	
	public void sendMMS(String recipient) {
		
        if (partCount==0){
			System.out.println("ERROR: NO PARTS");
			return;
        }
        String myAppID = app.getAppProperty("MMS-ApplicationID");
		String address = "mms://" + recipient + ":" + myAppID;
        MessageConnection messageConnection = null;
        
        try {
            
            messageConnection = (MessageConnection)Connector.open(address);
            MultipartMessage multipartMessage      = (MultipartMessage)messageConnection.newMessage("multipart");
            multipartMessage.setAddress(address);
            MessagePart[] parts = getParts();
            for( int i=0 ; i < parts.length ; i ++ ) {
                multipartMessage.addMessagePart(parts[i]);
            }
            
            multipartMessage.setSubject(STR_APP_NAME);
            
            messageConnection.send(multipartMessage);						// send the Message!!!
            
        } catch (Exception e) {
            // On any failure the connection is closed, with its own close error ignored, and the
            // first exception's text is shown instead of the sent message.
            try {
                if (messageConnection != null)
                    messageConnection.close();
            } catch (IOException ioe) {
            }
            alert (e.toString());
            return;
        }
        
        if (messageConnection != null) {
            try {
                messageConnection.close();
            } catch (IOException ioe) {
                alert (ioe.toString());
                return;
            }
        }
        
        // Shown only when both send and close succeed.
        alert(STR_SMS_SENT + recipient);
    }
    
	
	
	private void alert(String message) {
        caller.showAlert(message);
	}
	
	public MessagePart[] getParts() {
		MessagePart[] parts = new MessagePart[partList.size()];
		partList.copyInto(parts);
		return parts;
    }
    
	
	//adds a Image to the MultimediaMessage
    
	public void addImagePart(String mimeType,String resourceLocation) {
        /*
         first parameter: MMS Mime Content Type, e.g. "image/jpeg", "image/gif", "image/png"
         second parameter: Resource Location of Image e.g.: "/camera.png"
         */
		
        try {
            // getResourceAsStream gives null for a missing resource. The read then fails, the
            // error is alerted, and no part is added.
            InputStream inputStream = this.getClass().getResourceAsStream(resourceLocation);
            // Read to the end, as available and a single read may give only part of the bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = inputStream.read()) != -1)
                bytes.write(b);
            inputStream.close();
            byte[] imagebytes = bytes.toByteArray();
            // Content ids are "id" plus partCount, so parts get id0, id1 and so on in the order
            // they are added.
            MessagePart imagePart = new MessagePart(imagebytes, 0, imagebytes.length, mimeType, "id" + partCount, "contentLocation", null);
            partList.addElement(imagePart);
            partCount ++;
        } catch (Exception e) {
            alert(e.toString());
            System.out.println("ADD PARTS:"+e);
        }
    }
    
	
	//adds a Text-Messagepart to the MultimediaMessage
	
	public void addTextPart(String textMessage) {
		String mimeType = "text/plain";
		String encoding="UTF-8";
		try {
			byte[] textBytes = textMessage.getBytes(encoding);
			MessagePart textPart = new MessagePart(textBytes, 0, textBytes.length, mimeType, "id" + partCount, "contentLocation", encoding);
			partList.addElement(textPart);
			partCount ++;
		} catch (Exception e) {
			alert(e.toString());
			System.out.println("ADDTEXTPART");
		}
    }	
	
}
