/*
 * A serializable message template that holds a key along with title and body text.
 */
package com.evvirel.model;

import java.io.Serializable;

public class MessageTemplate implements Serializable {
    private static final long serialVersionUID = -8546051690309272464L;

    public String key;
    public String title;
    public String body;

}
