/*
 * Fetches the first comma-separated URL of the auth value as text and turns the reply into one of
 * authorize's result codes: 21 when nothing was fetched, 10 on refusal and 2 on success.
 */
package au;

import unnamed.GameEngine;

public class Authorize_HOST
{
    public static int checkResponse(int type, String url)
    {
        String ret;
        if((ret = Authorize.fetchText(GameEngine.split(url, ',')[0], 0, 0)) == null)
            return 21;
        switch(type)
        {
            case 0:
                // Type 0 looks at the first character of the reply: anything but '0' gives 10, and
                // an empty reply throws, which authorize turns into 20.
                char ct = ret.charAt(0);
                if(ct != '0')
                    return 10;
                break;
            case 1:
                // Type 1 treats the reply as a second URL and fetches it, then reads the single
                // digit after "retcode=": 1 gives 2, 0 gives 10, and a missing value or any other
                // digit gives 21.
                ret = Authorize.fetchText(ret, 0, 0);
                String retcode = "9";
                if(ret != null && ret.indexOf("retcode=") != -1)
                    retcode = ret.substring(ret.indexOf("retcode=")+8,
					ret.indexOf("retcode=")+9);
                switch(Integer.parseInt(retcode))
                {
                    case 1:
                        return 2;
                    case 0:
                        return 10;
                    case 9:
                    default:
                        return 21;
                }
            default:
                return 21;
        }
        return 2;
    }
};
