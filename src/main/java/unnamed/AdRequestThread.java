/*
 * Sends one form-encoded POST with the publisher, channel, user agent, user id and the impressions
 * held by LorviTro, reads the reply as text, and applies it back to that same object. run does the
 * network work on this thread and then hands the text to handleResponse. handleResponse reads
 * key=value lines to save a user id, set clickUrl or add Ad objects.
 */
package unnamed;

import LorviTro.Ad;
import LorviTro.LorviTro;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class AdRequestThread
extends Thread
{

    private int publisherId;
    private int channelId;
    private String userAgent;
    private String userId;
    private LorviTro injector;

    public AdRequestThread(int publisherId, int channelId, String userAgent, String userId, 
            LorviTro injector, MIDlet midlet)
    {
        this.publisherId = publisherId;
        this.channelId = channelId;
        this.userAgent = userAgent;
        this.userId = userId;
        this.injector = injector;
    }

    public final void run()
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        OutputStream outputstream = null;
        String response = "";
        try
        {
            httpconnection = (HttpConnection)Connector.open("http://ad.getjar.com/export/");
            String requestBody = "version=" + "1.1" + "&publisherID=" + publisherId + "&channelID=" + channelId + "&userAgent=" + UrlEncoder.encode(userAgent) + "&userID=" + userId + "&impressions=" + injector.serializeImpressions();
            // The impressions are cleared as soon as they are serialized, before the post, so each
            // batch is sent at most once even when the request fails.
            injector.clearImpressions();
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpconnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length()));
            (outputstream = httpconnection.openOutputStream()).write(requestBody.getBytes());
            datainputstream = new DataInputStream(httpconnection.openInputStream());
            int ch;
            // Each byte is widened straight to a char, so the reply is treated as single-byte
            // text.
            while ((ch = datainputstream.read()) != -1) 
                response += (char)ch;
        }
        catch (Exception exception)
        {
            // Any failure sets this one message. The text read before the failure is still parsed
            // once the streams are closed.
            injector.setError("Connection error");
        }
        finally{
	        try
	        {
	            if(httpconnection != null)
	            {
	                httpconnection.close();
	            }
	        }
	        catch(Exception e) { }
	        try
	        {
	            if(datainputstream != null)
	            {
	                datainputstream.close();
	            }
	        }
	        catch(Exception e) { }
	        try
	        {
	            if(outputstream != null)
	            {
	                outputstream.close();
	            }
	        }
	        catch(Exception e) { }
        }

        handleResponse(response);
    }

    private void handleResponse(String response)
    {
        // With limit 0, "userID=9\nlink=x\n" gives "userID=9", "link=x" and a last empty line,
        // which has no "=" and is skipped.
        String lines[] = split(response, "\n", 0);
        for(int i = 0; i < lines.length; i++)
        {
            // A "no publisher" line stops parsing, but lines before it have already been applied
            // to the injector.
            if(lines[i].equals("no publisher"))
            {
                injector.setError("Developer id " + publisherId + " is not registered");
                return;
            }
            // A limit of 2 keeps any further "=" in the value. For example, "link=a=b" gives
            // "link" and "a=b".
            // A line cut short, such as a key without a value or an ad with fewer than three
            // parts, is skipped.
            String pair[] = split(lines[i], "=", 2);
            if(pair.length < 2)
            {
                continue;
            }
            if(pair[0].equals("userID"))
            {
                injector.saveRecord(pair[1]);
            } else
            if(pair[0].equals("link"))
            {
                injector.clickUrl = pair[1];
            } else
            if(pair[0].equals("ad"))
            {
                // The limit of 3 leaves any later "__" in the last part, so "7__a__b__c" gives
                // "7", "a" and "b__c". A first part that is not a number reaches Ad as 0 through
                // toInt.
                String adParts[] = split(pair[1], "__", 3);
                if(adParts.length == 3)
                {
                    injector.addAd(new Ad(toInt(adParts[0]), adParts[1], adParts[2]));
                }
            }
        }

    }

    // splits text at separator; limit 0 means no limit on the number of parts
    public static String[] split(String text, String separator, int limit)
    {
        Vector parts = new Vector();
        int index = text.indexOf(separator);
        int count = 0;
        // The loop stops after limit - 1 cuts and keeps the rest of the text, even if empty, as
        // the last part. For example, split("a=b=c", "=", 2) returns "a" and "b=c", while limit 0
        // returns "a", "b" and "c".
        while (index >= 0 && (limit == 0 || count < limit - 1))
        {
            count++;
            parts.addElement(text.substring(0, index));
            text = text.substring(index + separator.length());
            index = text.indexOf(separator);
        }
        parts.addElement(text);
        String result[] = new String[parts.size()];
        if (parts.size() > 0)
        {
            for (int i = 0; i < parts.size(); i++)
            {
                result[i] = (String) parts.elementAt(i);
            }
        }
        return result;
    }

    /**
     * Gives 0 for any text that Integer.parseInt rejects, such as "x1".
     */
    public static int toInt(String text)
    {
        int value = 0;
        try
        {
            value = Integer.parseInt(text);
        }
        catch (NumberFormatException e) { }
        return value;
    }
}
