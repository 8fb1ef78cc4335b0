/*
 * Adds serializable data to FaceAndImage: an id, SocialNetwork entries keyed by name, and sms
 * settings whose int flags start at 0.
 */
package com.evvirel.model;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Only fields declared here are serialized; the inherited FaceAndImage fields are not, because
 * FaceAndImage is not Serializable.
 */
public class Me extends FaceAndImage implements Serializable {

    private static final long serialVersionUID = -68796115925554599L;

    public int meid = 0;
    
    /**
     * Entries are keyed by network name, such as the SocialNetwork.SOCIAL_ constants.
     */
    public Hashtable<String, SocialNetwork> sns = new Hashtable<String, SocialNetwork>();
    
    public int sms = 0;

    public String smshortcode;
    public String smsNumber;
    public String smsPrompt;
    public String smsRegEx;
    public String smsExample;
    
    public int allowsms = 0;
}
