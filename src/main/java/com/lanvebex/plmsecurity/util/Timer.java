/*
 * Measures cumulative elapsed milliseconds over start/stop cycles and arranges timers into trees
 * and named sets for reporting. A timer is running while _start is nonzero; stop folds the running
 * span into _time and zeroes _start, and lap reads the total without stopping. A timer created
 * inactive ignores start, stop, reset and addChild. Timer.get builds a timer from loose options
 * and attaches it to a parent and a Set, and Timer.Logger writes a timer tree as indented, padded
 * debug lines.
 */
package com.lanvebex.plmsecurity.util;

import java.util.Vector;

public class Timer
{

    /* name used to get the object */
    private final String _name;
    /* activation state given at the creation time. */
    private final boolean _active;

    /* true if stop has been forced */
    private boolean _forced = false;

    /**
     * Start of the current run in milliseconds, 0 while stopped; hasStopped and lap rely on this.
     */
    private long _start = 0;
    /**
     * Sum of all completed runs since creation or the last reset.
     */
    private long _time = 0;
    /**
     * Created on the first accepted addChild; stays null for leaves, and children() then returns
     * null.
     */
    private Vector<Timer> _children = null;

    public Timer(String name, boolean active)
    {
        _name = name;
        _active = active;

        // Active timers start running as soon as they are built.
        if (active)
            start();
    }

    public void addChild(Timer child)
    {
        if (!_active)
            return;

        if (_children == null)
            _children = new Vector<>();
        else
        {   // stop before last entry
            // The previous child, if still running, is stopped and flagged as forced, which
            // toString and the Logger show as "(+)".
            Timer last = _children.lastElement();
            if (last != null && !last.hasStopped())
                last.forceStop();
        }

        _children.add(child);
    }

    public final long start()
    {
        if (!_active)
            return _start;

        _start = System.currentTimeMillis();
        return _start;
    }

    /**
     * @return get the current cumulated time without stopping the timer. Value
     *         will be same if called before and after {@link #stop()}
     */
    public final long lap()
    {
        if (!_active)
            return _time;

        // Example: _time 100 and a run started 30 ms ago give 130, while _time itself stays 100
        // until stop.
        if (_start != 0)
            return _time + (System.currentTimeMillis() - _start);

        return _time;
    }

    /**
     * Stop the timer and add the elapsed time to the cumulated time
     * 
     * @return the cumulated time
     */
    public final long stop()
    {
        if (!_active)
            return _time;

        // A second stop adds nothing, because _start is already 0.
        if (_start != 0)
        {
            _time += System.currentTimeMillis() - _start;
            _start = 0;
        }

        return _time;
    }

    /**
     * Reset the cumulated time
     */
    public final void reset()
    {
        if (!_active)
            return;

        _start = 0;
        _time = 0;
    }

    public final Vector<Timer> children()
    {
        return _children;
    }

    public final String getName()
    {
        return _name;
    }

    @Override
    public final String toString()
    {
        if (_name == null)
            return "<no timer>";

        // Example: "[load]=130(...)" while running, "[load]=130" once stopped, "[load]=130(+)"
        // after a forced stop, "[load]=<inactive>" when inactive.
        return "[" + _name + "]="
                + (_active ? lap()
                        + (hasStopped() ? (_forced ? "(+)" : "") : "(...)")
                        : "<inactive>");
    }

    public final long getTime()
    {
        return _time;
    }

    public final boolean hasStopped()
    {
        return _start == 0;
    }

    public final boolean isActive()
    {
        return _active;
    }

    private long forceStop()
    {
        _forced = true;
        return stop();
    }

    /**
     * Options are read in order; null and unknown types are skipped. A later Boolean or Logger
     * overrides an earlier active state, and a later Timer or Set replaces an earlier one. A
     * Logger option makes the timer active only when that logger is enabled for debug.
     */
    public static Timer get(String key, Object... options)
    {
        Timer.Set s = null;
        Timer parent = null;
        Boolean active = null;

        for (Object o : options)
            /* can be null */
            if (o instanceof Boolean)
                active = (Boolean) o;
            else if (o instanceof com.lanvebex.plmsecurity.util.Logger)
                // no interruption here : keep last active state
                active = ((com.lanvebex.plmsecurity.util.Logger) o).isDebugEnabled();
            else if (o instanceof Timer)
                // no interruption here : keep last parent timer
                parent = (Timer) o;
            else if (o instanceof Set)
                s = (Set) o;
            
        // Without an explicit active option the timer follows its parent, and with neither it is
        // inactive.
        if (active == null)
            active = (parent == null ? false : parent.isActive());
        
        Timer t = new Timer(key, active);
        // An inactive parent ignores addChild, so the child is then not listed under it.
        if (parent != null)
            parent.addChild(t);
        if (s != null)
            s.add(t);

        return t;
    }

    /**
     * A plain list of timers; get(name) returns the first timer whose name equals the argument, or
     * null if none does.
     */
    public static class Set extends Vector<Timer>
    {
        public static Set get()
        {
            return new Set();
        }

        public Timer get(String name)
        {
            for (int i = 0; i < size(); i++)
            {
                Timer t = get(i);

                if (t != null && name.equals(t.getName()))
                    return t;
            }

            return null;
        }
    }

    public static class Logger
    {
        /**
         * Width of the name column at depth 0; each nesting level uses two of these characters for
         * indentation.
         */
        private final static int MAX_NAME_LENGTH = 40;

        com.lanvebex.plmsecurity.util.Logger _log;

        /**
         * Dump timers through the specified logger.
         * 
         * @param logger
         *            to be used. No call to it when disabled for debug level.
         *            Any used format are allowed, for example:<br>
         *            1/ logger.debug("timer {}", a);<br>
         *            2/ if (logger.isDebugEnabled()) logger.debug("timer " +
         *            a);<br>
         *            3/ new Timer.Logger(logger).debug(a);<br>
         */
        public Logger(com.lanvebex.plmsecurity.util.Logger logger)
        {
            _log = logger;
        }

        public void debug(Timer timer)
        {
            debug(timer, true);
        }

        public void debug(Timer timer, boolean detailed)
        {
            // Checking debug once here skips building any line when debug output is off.
            if (!_log.isDebugEnabled())
                return;

            debug(timer, 0, detailed);
        }

        public void debug(Set timers)
        {
            debug(timers, true);
        }

        public void debug(Set timers, boolean detailed)
        {
            if (!_log.isDebugEnabled())
                return;

            for (int i = 0; i < timers.size(); i++)
                debug(timers.get(i), 0, detailed);
        }

        /**
         * nop is the nesting depth, 0 for the timer passed in by the public methods.
         */
        private void debug(Timer timer, int nop, boolean detailed)
        {
            StringBuilder name = new StringBuilder();

            // headers
            for (int i = 0; i < nop; i++)
                name.append("  ");

            // name where '.' characters are added at the end
            int len = timer.getName().length();

            // The name is cut or padded with dots so indent plus name fills MAX_NAME_LENGTH; at
            // depth 1 a four-letter name gets two spaces, the name and 34 dots, 40 characters in
            // all.
            if (len > (MAX_NAME_LENGTH - 2 * nop))
                name.append(timer.getName().substring(0, MAX_NAME_LENGTH - 2
                        * nop));
            else
            {
                name.append(timer.getName());

                for (int i = 0; i < (MAX_NAME_LENGTH - 2 * nop) - len; i++)
                    name.append('.');
            }

            String str;
            if (timer.isActive())
            {
                str = new Long(timer.lap()).toString();
                StringBuilder line = new StringBuilder();

                // Right-aligns the time in eight columns: a lap of 123 gets five leading spaces.
                for (int i = 8 - str.length(); i > 0; i--)
                    line.append(" ");
                line.append(str);

                _log.debug("time: {} = {} ms{}", name.toString(),
                        line.toString(),
                        timer.hasStopped() ? (timer._forced) ? "(+)" : ""
                                : "(...)");
            }
            else
            {
                str = "<inactive>";
                _log.debug("time: {} = {}", name.toString(), str);
            }

            // Children are written one level deeper, depth-first, after their parent's line.
            if (detailed)
            {
                Vector<Timer> children = timer.children();

                if (children != null)
                    for (Timer child : children)
                        debug(child, nop + 1, detailed);
            }
        }
    }
}
