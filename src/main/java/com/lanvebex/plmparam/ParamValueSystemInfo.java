/*
 * Reads a parameter's value from a property of the eServiceSystemInformation.tcl program by
 * running one MQL print query through the given context and keeping the text after the first comma
 * of the first result line.
 */
package com.lanvebex.plmparam;

import com.lanvebex.vplmsecurity.util.MQL;

import matrix.db.Context;

/**
 * Specialized PLM Param which value is read from the properties of the eServiceSystemInformation.tcl program
 */
final class ParamValueSystemInfo extends ParamValue {

    public ParamValueSystemInfo(String name, String category, String propertyName) {

        super(name, category, propertyName);
    }

    @Override
    public String getValue(Context ctx, String name) {
        String value = null;

        // Without a context no query can run, so a placeholder string is returned instead of a
        // value.
        if(ctx != null)
            try {
                // result is "name,value" of the property named after this parameter
                String[] result = MQL.execListWithParams(ctx, "print program $1 select $2 $3 dump",
                        "eServiceSystemInformation.tcl",
                        "property[" + _value + "].name",
                        "property[" + _value + "].value");

                int sep = -1 ;
                String resultSep ="";
                if (result.length>0) {
                    resultSep=result[0];

                    if(resultSep != null && resultSep.length() >0 )
                        sep = resultSep.indexOf(",");
                }

                // Only the first comma splits name from value, so "k,a,b" yields "a,b"; no comma,
                // an empty result or a blank first line leaves the value null.
                if( sep >= 0)
                    value = resultSep.substring(sep+1);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        else
            value ="<unknown yet>";

        return value;
    }
}
