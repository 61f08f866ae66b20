/*
 * Abstract dictionary entry exposing its name and, given a context, its parent entity.
 */
package com.lanvebex.vplmsecurity.dictionary;

import matrix.db.Context;

public abstract class PLMDictionaryEntity {

    public abstract String getName ();
    
    public abstract PLMDictionaryEntity getSuperType (Context iContext);   

}
