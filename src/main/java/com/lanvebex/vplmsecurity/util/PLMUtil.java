package com.lanvebex.vplmsecurity.util;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.matrixone.apps.domain.util.FrameworkProperties;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMUtil
{
    /** Prefix of the server roles that stand for security contexts */
    private static final String _gsCTX_PREFIX = "ctx::";

    /**
     * Writes a string record to the login stream (the SIDL way: its length, then its UTF-8 bytes).
     */
    public static void writeString(CATISidlOutputStream out, String s) throws IOException {
        out.writeString(s);
    }

    /**
     * @return the server role of a security context: "ctx::Role.Org.Project"
     */
    public static String ContextToM1Role(String ctx) {
        // The prefix is added only once: "ctx::A.B.C" stays as it is, and null stays null.
        return (ctx == null || ctx.startsWith(_gsCTX_PREFIX)) ? ctx : _gsCTX_PREFIX + ctx;
    }

    /**
     * @return the security context of a server role: "Role.Org.Project"
     */
    public static String M1RoleToContext(String role) {
        // A role without the prefix, or null, is returned unchanged.
        return (role != null && role.startsWith(_gsCTX_PREFIX)) ? role.substring(_gsCTX_PREFIX.length()) : role;
    }

    /**
     * Splits at each occurrence of the separator (taken literally); empty tokens are kept.
     */
    public static String[] split(String s, String sep) {
        // The quote keeps regex characters such as "." or "|" literal. The limit -1 keeps trailing
        // empty tokens: "a..b." split at "." gives a, "", b, "".
        return s.split(Pattern.quote(sep), -1);
    }

    /**
     * Replaces each occurrence of a text (taken literally, not as a regular expression).
     */
    public static String replaceAll(String s, String from, String to) {
        return s.replace(from, to);
    }

    /**
     * @return the framework property, else the Java system property of that name
     * @throws Exception when neither is set
     */
    public static String getProperty(String key) throws Exception {
        // A framework property wins over a system property of the same name.
        String value = FrameworkProperties.getProperty(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        if (value == null) {
            throw new Exception("Property [" + key + "] is not set");
        }
        return value;
    }

    /**
     * Sets a property on an admin object (person, role...) of the server.
     */
    public static void setAdminProperty(Context ctx, String adminType, String adminName, String prop, String value) throws MatrixException {
        // Names and value are bound as parameters rather than put into the command text.
        MqlUtil.mqlCommand(ctx, "modify $1 $2 property $3 value $4", new String[] { adminType, adminName, prop, value });
    }
}
