package com.evvirel.model;

import java.io.Serializable;

/**
 * Contact entity: individual contact
 **/
public class Contact implements Serializable {
    /**
     * Changing this breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = -1514657832936141899L;

    /**
     * Contact name
     */
    public String name;

    /**
     * Telephone number
     */
    public String number;

}
