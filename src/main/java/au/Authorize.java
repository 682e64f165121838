/*
 * Decides whether the game may run by loading five launch parameters into the shared static params
 * array. The values come from application properties or, failing that, a bundled "fi" resource.
 * getParam, getSessionState and authorize each load the array on first use. authorize turns the
 * "sid" value into an early result and lets the run through while RecordStorage reports the trial
 * is not over. Otherwise it asks Authorize_HOST to check over HTTP and shows a message for each
 * known failure code. fetchBytes and fetchText are the HTTP helpers: a GET, or a POST built from
 * the query string, returning at most 2048 bytes and decoding them with a chosen charset.
 */
package au;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import unnamed.GameEngine;
import unnamed.RecordStorage;

public class Authorize
{
    public static String[] params;
    public static int authResult;

    public static final boolean loadParams()
    {
        try
		{
            params = new String[5];
            // A non-null "sid" property means all five values come from the application
            // properties, though the other four may still be null.
            params[0] = GameEngine.midlet.getAppProperty("sid");
            if(params[0] != null)
            {
                params[1] = GameEngine.midlet.getAppProperty("auth-mode");
                params[2] = GameEngine.midlet.getAppProperty("auth-value");
		        params[3] = GameEngine.midlet.getAppProperty("opid");
		        params[4] = GameEngine.midlet.getAppProperty("surl");
                return true;
            }
            // Without application properties the values come from the bundled "fi" resource
            DataInputStream is= null;
            try {
                is = RecordStorage.openResource("fi");
                // Reads the whole resource in one call sized by available(), then splits it into
                // lines.
                byte[] buf = new byte[is.available()];
                int readed = is.read(buf);
                String[] lines = GameEngine.split(new String(buf, 0, readed), '\n');
                // Each of the first five lines yields the text after its first '=' with its final
                // character dropped, e.g. "sid=12;" gives "12"; fewer than five lines throws and
                // ends with params set to null.
                for(int i=0; i<params.length; i++)
                    params[i] = lines[i].substring(lines[i].indexOf("=")+1, lines[i].length()-1);
                return true;
            } catch(Exception e){}
    	    finally
    	    {
                if(is != null) { try { is.close(); } catch(Exception e2) {} }
    		}
        }catch(Throwable ex){}
        // Reached after any failure, so callers see params == null and try loading again on their
        // next call.
        params = null;
        return false;
    }

    public static final String getParam(int id)
    {
        // A failed load returns null here and is retried on the next call.
        if(params == null && loadParams() == false)
            return null;
        // When the values come from properties, indexes 0 to 4 hold "sid", "auth-mode",
        // "auth-value", "opid" and "surl"; any other index gives null.
        if(id >= 0 && id < params.length)
            return params[id];
        return null;
    }

    public static final int getSessionState()
    {
        String sid;
        // 0 means no parameters, 1 a "sid" of "-1", 2 a "sid" of "0", and 3 any other value.
        if((sid = getParam(0)) == null)
            return 0;
        if(sid.equals("-1"))
            return 1;
        if(sid.equals("0"))
            return 2;
        return 3;
    }

    public static final int authorize() throws Exception
    {
        // Returns -1, 5 or 0 without any network use when parameters are missing or "sid" is "-1"
        // or "0".
        if(params == null && loadParams() == false)
            return -1;
        if(params[0].equals("-1"))
            return 5;
        if(params[0].equals("0"))
            return 0;
        // While RecordStorage reports the trial is not over, the run is recorded with false and 1
        // is returned with no check.
        if(!RecordStorage.isTrialOver(31))
        {
            RecordStorage.recordRun(false);
            return 1;
        }
        GameEngine.showMessage("請按下確認鍵(功能鍵), 開始驗證您的會員身份.( 若進行網路連線檢驗, 可能需時10~20秒, 請耐心等候 )");
        try
        {
            authResult = 20;
            // 20 stays the result when auth-mode is not "HOST" or the check throws; a null
            // auth-mode throws here and also ends as 20.
            if(params[1].equals("HOST"))
            {
                new Authorize_HOST();
                authResult = Authorize_HOST.checkResponse(0, params[2]);
            }
            // Codes 10, 12, 21, 22 and 23 each show a failure message; other codes show nothing
            // here.
            switch(authResult)
            {
                case 10:
                    GameEngine.showMessage("抱歉! 您必須先申請或續訂本服務才能進入遊戲.");
                    break;
                case 12:
                    GameEngine.showMessage("抱歉!!您輸入的序號錯誤已達三次!!");
                    break;
                case 21:
                    GameEngine.showMessage("連線異常, 請確認已啟動網路連結功能, 或請稍後再試, 謝謝!");
                    break;
                case 22:
                case 23:
                    GameEngine.showMessage("序號認證失敗!!");
                    break;
                default:
            }
        }catch(Exception ex)
        {
            authResult = 20;
        }
        // Any result from 0 to 9, such as the 2 from a successful HOST check, records a run with
        // true and tells the player that play time was extended by a month.
        if(authResult <= 9 && authResult >= 0)
        {
            RecordStorage.recordRun(true);
            GameEngine.showMessage("謝謝您繼續使用本服務, 遊樂時間已自動延長一個月.");
        }
        return authResult;
    }

    public static byte[] fetchBytes(String url, int type)
    {
		HttpConnection hc = null;
		OutputStream os = null;
		DataInputStream dis = null;
		try
		{
            // Type 0 sends a GET to the full URL; any other type POSTs the text after the first
            // '?' to the part before it, e.g. "p?x=1" posts "x=1" to "p". A URL without '?' throws
            // and yields null.
            if(type == 0)
            {
                hc = (HttpConnection)Connector.open(url);
                hc.setRequestMethod(HttpConnection.GET);
            }else
            {
                hc = (HttpConnection)Connector.open(url.substring(0, url.indexOf("?")));
                hc.setRequestMethod(HttpConnection.POST);
                os = ((OutputConnection)hc).openOutputStream();
                os.write(url.substring(url.indexOf("?")+1).getBytes());
                os.flush();
            }
			// Any status other than 200 is thrown and, like every other failure, ends in null
			// after the finally block closes whatever was opened.
			int rc = hc.getResponseCode();
			if (rc == HttpConnection.HTTP_OK)
            {
                dis = ((InputConnection)hc).openDataInputStream();
                byte[] buf = new byte[2048];
                int totalRead = 0, readed;
				while((readed = dis.read(buf, totalRead, 1)) > 0 && (totalRead += readed) != buf.length);
                byte[] ret = new byte[totalRead];
                System.arraycopy(buf, 0, ret, 0, ret.length);
				return ret;
		    }else{
				throw new IOException("HTTP response code: " + rc);
			}
        }catch(Exception ex){}
        finally{
            if(dis != null) { try{ dis.close(); }catch(Exception e) {} }
            if(os != null) { try{ os.close(); }catch(Exception e) {} }
            if(hc != null) { try{ hc.close(); }catch(Exception e) {} }
        }
        return null;
    }

    public static String fetchText(String url, int type, int charsets)
    {
        byte[] data;
        if((data = fetchBytes(url, type)) != null)
        {
            int length = data.length;
            try{
            // 0 uses the platform default, 1 UTF-8, 2 BIG5, 3 ISO8859_1, and any other value the
            // microedition.encoding system property.
            switch(charsets)
            {
                case 0:
                    return new String(data, 0, length);
                case 1:
                    return new String(data, 0, length, "UTF-8");
                case 2:
                    return new String(data, 0, length, "BIG5");
                case 3:
                    return new String(data, 0, length, "ISO8859_1");
                default:
                    return new String(data, 0, length, System.getProperty("microedition.encoding"));
            }
            }catch(Exception ex){}
            // "-1" means the bytes arrived but could not be decoded, while null means the fetch
            // itself failed.
            return "-1";
        }
        return null;
    }
};
