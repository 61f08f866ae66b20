package com.lanvebex.vplmsecurity;

import com.lanvebex.plmsecurity.util.Logger;
import com.matrixone.jsystem.util.Sys;

import matrix.db.Context;

public final class Initializer
{
    private Initializer ()
    {
    }

    public static Context getAnonymousContext (String serverUrl) throws Exception
    {
        String envVar;
        if( serverUrl == null || serverUrl.length() == 0 )
        {
            serverUrl = "";
            String server = Sys.getEnvEx("ODTEnoviaServer") ;
            String uri = Sys.getEnvEx("ODTEnoviaRootURI") ;
            if ( (server!= null) && (server.length()>0) )
            {
                if ( (uri!= null) && (uri.length()>0) )
                {
                    envVar = Sys.getEnvEx("ODT_INPROCESS_MODE");
                    if (envVar == null)
                    {
                        // URL
                        String proto = Sys.getEnvEx("ODTEnoviaProtocol") ;
                        if( proto == null || proto.isEmpty() )
                            proto = "http";
                        serverUrl = proto + "://" + server + "/" + uri;
                    }
                    else
                    {
                        if (_trace.isTracing(1))
                        {
                            _trace.traceText("Initializer.getAnonymousContext() : INPROCESS mode");
                        }
                    }
                }
            }
        }
        if (_trace.isTracing(1))
        {
            _trace.traceText("Initializer.getAnonymousContext(" + serverUrl + ")");
        }

        Context ctx = new Context(serverUrl);
        ctx.connect();
        return ctx;
    }

    public static void init() throws Exception
    {
        init ( null );
    }

    public static void init(String mqlStorePath) throws Exception
    {
        init ( null , mqlStorePath );
    }

    public static void init(Context ctx, String mqlStorePath) throws Exception
    {
        if (_gbInit )
            return;
        _gbInit = true;
    }

    public static boolean isInitialized()
    {
        return _gbInit;
    }

    private static final Logger _trace = Logger.getLogger("Security");
    private static boolean _gbInit = false;
}
