/*
 * Obtains and caches one global user agent identity and hands out contexts connected under it. The
 * first getGlobalUserAgent call, under _lock, connects a Context to the host, pushes it through
 * ContextUtil to read its user and password, then checks those credentials by connecting a second
 * context; any failure is kept in _ex. An invalid agent is dropped and an IllegalStateException
 * thrown, so a later call tries again. Once valid, the cached agent is reused whatever host is
 * passed later, and getUserAgentContext connects a new context on each call.
 */
package com.lanvebex.plmsecurity.util;

import com.matrixone.apps.domain.util.ContextUtil;

import matrix.db.Context;

public class UserAgent
{
    private static final Logger _log = Logger.getLogger(UserAgent.class);

    private static final Object _lock = new Object();
    private static UserAgent _ua = null;

    /**
     * Read from the first connected context; null for an agent built from a failure.
     */
    private final String _user;
    private final String _pwd;
    /**
     * Failure cause, null for a valid agent; not final because the validity check sets it after
     * construction.
     */
    private Exception _ex;

    /**
     * Replace null by an empty string
     * 
     * @param host
     *            to check
     * @return empty string if host is null
     */
    private static String getHost(String host)
    {
        return (host == null ? "" : host);
    }

    /**
     * Initialize the global user agent once and check that it is valid
     * 
     * @param host
     *            name
     * @return the global user agent
     * @throws Exception
     */
    private static UserAgent getGlobalUserAgent(String host) throws Exception
    {
        synchronized (_lock)
        {
            // Initialization runs inside the lock, so concurrent first callers wait and then see
            // the single agent built.
            if (_ua == null)
            {
                _log.debug("'User Agent' init");
                Timer timer = Timer.get("initUserAgent", _log);

                try
                {
                    Context ctx = null;

                    try
                    {
                        ctx = new Context(host);
                        ctx.connect();
                        ContextUtil.pushContext(ctx, null, null, null);

                        _ua = new UserAgent(ctx.getUser(), ctx.getPassword());
                        
                        ContextUtil.popContext(ctx);
                        _log.debug("'User Agent' retrieved successfuly");
                    }
                    catch (Exception ex)
                    {
                        _log.error("CRITICAL: Could not initialize 'User Agent' information", ex);
                        _ua = new UserAgent(ex);
                    }
                    finally
                    {
                        // The first context is only needed to read credentials and is shut down
                        // here; shutdown errors are ignored.
                        if (ctx != null)
                            try
                            {
                                ctx.shutdown();
                            }
                            catch (Exception ex2)
                            {
                            }
                    }

                    try
                    {
                        // an agent that could not be initialized keeps its own failure cause
                        ctx = _ua.isValid() ? getUserAgentContext(_ua, host, null, null) : null;
                    }
                    catch (Exception ex)
                    {
                        _log.error("CRITICAL: Initialized 'User Agent' information is not valid", ex);
                        _ua._ex = ex;
                    }
                    finally
                    {
                        // The test context only proves the credentials connect, so it is shut down
                        // at once.
                        if (ctx != null)
                            try
                            {
                                ctx.shutdown();
                            }
                            catch (Exception ex2)
                            {
                            }
                    }
                }
                finally
                {
                    // Stopping in finally records the duration even when initialization fails; the
                    // timer tree is dumped only at trace level.
                    timer.stop();

                    if (_log.isTraceEnabled())
                        new Timer.Logger(_log).debug(timer);
                }
            }

            if (!_ua.isValid())
            {
                // not kept: the next call initializes the agent again
                final Exception ex = _ua._ex;
                _ua = null;
                throw new IllegalStateException("Could not get User Agent information", ex);
            }
        }

        return _ua;
    }

    /**
     * Get a connected context for the user agent
     * 
     * @param host
     *            name
     * @param tenant
     *            added to the user name when not null
     * @param vault
     *            set on the context when not null
     * @return the connected context
     * @throws Exception
     */
    public static Context getUserAgentContext(String host, String tenant, String vault) throws Exception
    {
         // A null host becomes an empty string before it reaches Context.
         String checkedHost = getHost(host);
         return getUserAgentContext(getGlobalUserAgent(checkedHost), checkedHost, tenant, vault);
    }

    /**
     * Forces initialization before any context is requested, so a failure is thrown to this
     * caller.
     */
    public static void onGlobalInit(String host) throws Exception
    {
        getGlobalUserAgent(getHost(host));
        return;
    }

    private static Context getUserAgentContext(UserAgent ua, String host, String tenant, String vault)
            throws Exception
    {
        Context ctx = null;
        String user = null;

        try
        {
            // Example: agent user "agent" with tenant "t1" connects as "agent@@t1"; a null tenant
            // uses the plain user name.
            user = (tenant == null ? ua._user : ua._user + "@@" + tenant);

            ctx = new Context(host);
            ctx.setUser(user);
            ctx.setPassword(ua._pwd);

            if (vault != null)
                ctx.setVault(vault == null ? "vplm" : vault);

            ctx.connect();
            // The context is returned connected and is not shut down here; the caller holds it.
            return ctx;
        }
        catch (Exception ex)
        {
            // Failures are logged with host and user, then rethrown unchanged.
            _log.error("FATAL: Could not get Context[" + host + "] for " + user, ex);
            throw ex;
        }
    }

    private UserAgent(String user, String pwd)
    {
        _user = user;
        _pwd = pwd;
        _ex = null;
    }

    private UserAgent(Exception ex)
    {
        // Keeps only the failure; both credentials stay null.
        _user = _pwd = null;
        _ex = ex;
    }

    public boolean isValid()
    {
        return _ex == null;
    }
}
