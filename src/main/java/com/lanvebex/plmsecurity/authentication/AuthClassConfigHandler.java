package com.lanvebex.plmsecurity.authentication;

import java.util.TreeMap;

public class AuthClassConfigHandler {

    /**
     * Keys are always stored lowercased, so put, get and has match regardless of case.
     */
    private TreeMap<String, String> _map = new TreeMap<String, String>();

    /** Get a value from expression evaluation 
     * e.g. u=remote_user => ["user" => value of remote_user]
     * @param key key, case insensitive
     * @return the value related to the key (perhaps null)
     */
    public String get(String key) {
        // A null key throws NullPointerException here, as in put and has.
        return _map.get(key.toLowerCase());
    }

    /**
     * Put a value in the handler for expression evaluation
     * @param key the key
     * @param value the value
     */
    public void put(String key, String value) {
        _map.put(key.toLowerCase(), value);
    }

    /** Clear up the handler */
    public void clear() {
        _map.clear();
    }

    /** has a value been recorded ? */
    public boolean has(String key) {
        return _map.containsKey(key.toLowerCase());
    }
}
