/*
 * Sends a piece of text to a remote server over HTTP and prints the reply to standard output.
 * start stores the text and runs go on a new thread, so a caller such as IQMainForm's key handler
 * does not wait for the network. go URL-encodes the text into the id query parameter of a GET
 * request. It returns the body on HTTP 200, or "Error:" plus the status code otherwise. go2 sends
 * the same parameter as a POST form body instead and is not reached through start; both read the
 * body through readBody.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MADICheck implements Runnable
{
    public String text;
    
    public MADICheck() {
    }
    
    public void start(String text) {
        this.text=text;
        Thread t = new Thread(this);
        t.start();
    }
    
    public void run() {
        try {
         
         System.out.println(go(text));
         
        } catch (Exception e) {
            System.out.println(e.toString());
            
        }
    }
    

    public String go(String reqText) throws IOException {
        String encoded = UrlEncoder.encode(reqText);
        HttpConnection hc = null;
        String reply="";
        String url = "http://northwind-apps.example/madi/newuser.php?id="+encoded;
       
        InputStream input = null;
        System.out.println("MY REQUEST URL: >"+encoded+"<");
        try {
        hc = (HttpConnection)Connector.open(url, Connector.READ);
        hc.setRequestMethod("GET");
        hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
        
        int responseCode = hc.getResponseCode();
        
        System.out.println("RESP CODE : "+responseCode);
        
        if(responseCode == HttpConnection.HTTP_OK) {
            input  = hc.openInputStream();  
            // getLength returns -1 when the server sends no length, and readBody then reads until
            // end of stream.
            int length = (int)hc.getLength();
            reply = readBody(input, length);
            System.out.println("File Contents: "+reply);
        }
        else {
        	reply = "Error:"+responseCode;
        }

        } finally {
        	
            // The stream is closed before the connection.
            if(input != null)
            	input.close();
        	
            if(hc != null)
                hc.close();
        }
        return reply;
        
    }
    
    /**
     * Catches and prints any IOException, so callers see no exception; errors while closing are
     * ignored.
     */
    public static void go2(String reqText) {
        String url;
        HttpConnection connection = null;
        String query;
        InputStream inputStream=null;
        OutputStream outputStream = null;
        try {
            // The encoded id is posted as a form body.
            query = "id="+UrlEncoder.encode(reqText);
            url = "http://www.northwind-apps.example/madi/newuser.php";
      
            connection  = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(query.length()));
            
            outputStream = connection.openOutputStream();
            outputStream.write(query.getBytes());
            
            inputStream = connection.openInputStream();
            int length = (int)connection.getLength();
            String s = readBody(inputStream, length);
            System.out.println(s);
        } catch (IOException e) {
            System.out.println(e.toString());
        }
        finally {
            try {
                if(outputStream != null) outputStream.close();
                if(inputStream != null) inputStream.close();
                if(connection != null) connection.close();
            }
            catch(IOException e) {}
        }
    }

    /**
     * Reads at most length bytes when the length is known, and otherwise until end of stream,
     * asking for no more than the remaining count on each read. With length 600 the reads ask for
     * 256, 256 and 88 bytes; with length 0 nothing is read and an empty string is returned.
     */
    private static String readBody(InputStream in, int length) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((length < 0 || bytestream.size() < length)
                && (n = in.read(buf, 0, length < 0 ? buf.length
                        : Math.min(buf.length, length - bytestream.size()))) != -1) {
            bytestream.write(buf, 0, n);
        }
        bytestream.close();
        // The bytes are decoded with the platform's default character encoding.
        return new String(bytestream.toByteArray());
    }
    
    
}
