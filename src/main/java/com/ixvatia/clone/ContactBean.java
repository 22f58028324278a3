package com.ixvatia.clone;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as one line of contact.txt carries it: a name, an e-mail and its phone numbers.
 */
public class ContactBean {
    public String name;
    public String email;
    public List<String> numbers = new ArrayList<String>();
}
