package com.lanvebex.plmparam.itf;

/**
 * Interface for parameters.
 */
public interface IParam extends IParamAccessor {

    /**
     * Parameter name
     * @return the parameter name
     */
    String getName();

    /**
     * Parameter category
     * @return the parameter category
     */
    String getCategory();

    /**
     * Is the parameters value is returned only on Rich Client mode ?
     * 
     * @return true if so
     */
    boolean isRichClient();

    /**
     * Is parameter visible 
     * @return true if so
     */
    boolean isVisible();

    /**
     * Is parameters value is coming from current context 
     * @return true if so
     */
    boolean isExternal();

    /**
     * Is parameters value is encrypted
     * @return true if so
     */
    boolean isEncrypted();

    /**
     * Is parameters a list of values
     * @return true if so
     */
    boolean isList();
}
