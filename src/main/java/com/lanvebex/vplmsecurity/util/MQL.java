package com.lanvebex.vplmsecurity.util;

import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Arrays;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * MQL channel to the server: the command text holds $1..$n, bound to the arguments.
 */
public class MQL
{
    /**
     * @param bTrim trims the answer when true
     * @return the answer of the server, never null
     */
    public static String exec(Context ctx, String cmd, boolean bTrim, String... args) throws MatrixException {
        String answer = MqlUtil.mqlCommand(ctx, cmd, args);
        if (answer == null) {
            answer = "";
        }
        return bTrim ? answer.trim() : answer;
    }

    /**
     * @return the lines of the answer, untrimmed; never null
     */
    public static String[] execListWithParams(Context ctx, String cmd, String... args) throws MatrixException {
        // The limit -1 keeps empty lines. For example, "a\n\nb\n" gives a, "", b, "", and the last
        // empty line is dropped below. An empty answer gives an empty array.
        String[] lines = exec(ctx, cmd, false, args).split("\n", -1);
        // the newline that ends the last line opens no line
        return lines[lines.length - 1].length() == 0 ? Arrays.copyOf(lines, lines.length - 1) : lines;
    }

    /**
     * Queries the business objects of a type.
     * @param namePattern null for all
     * @param where null for no condition
     * @param bTcl dumps in TCL: {{{type}} {{name}} {{rev}} {{select1}} ...}
     * @return one record per object: type, name, revision, then the selects
     */
    public static String[] busQuery(Context ctx, String type, String namePattern, String where, String[] selects, boolean bTcl) throws MatrixException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(type);
        args.add(namePattern == null ? "*" : namePattern);
        // Any revision.
        args.add("*");

        StringBuilder cmd = new StringBuilder("temp query bus $1 $2 $3");
        if (where != null) {
            args.add(where);
            // Placeholder numbers follow the argument list. With a where clause, the where is $4
            // and the first select is $5. Without one, the first select is $4.
            cmd.append(" where $").append(args.size());
        }
        cmd.append(" select");
        for (String select : selects) {
            args.add(select);
            cmd.append(" $").append(args.size());
        }
        cmd.append(bTcl ? " dump tcl" : " dump");

        return execListWithParams(ctx, cmd.toString(), args.toArray(new String[args.size()]));
    }
}
