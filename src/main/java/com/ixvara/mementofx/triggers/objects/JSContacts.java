/*
 * Wraps one contact's name, phone and email as a Rhino scriptable object whose read-only getters
 * and actions are callable from scripts. Contacts form a singly linked chain built with setNext
 * and walked in script through hasNext and next. The call and sendEmail actions build tel: and
 * mailto: URIs and hand them to the JavaFX host services of the running app.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.MementoApp;
import javafx.application.HostServices;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSContacts extends ScriptableObject
{
    private String fullName;
    private String phone;
    private String email;
    /**
     * Following contact in the chain; null marks the last one, which hasNext then reports as
     * false.
     */
    private JSContacts next;

    public JSContacts() { }

    public JSContacts(String fullName, String phone, String email)
    {
        this.fullName = fullName;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Returns this so a chain can be built in one expression, e.g. a.setNext(b.setNext(c)).
     */
    public JSContacts setNext(JSContacts next) {
        this.next = next;
        return this;
    }

    @JSGetter
    public Boolean hasNext() {
        return next != null;
    }

    @JSGetter
    public JSContacts next()  {
        return next;
    }

    @JSGetter
    public String fullName() {
        return fullName;
    }

    @JSGetter
    public String phone()  {
        return phone;
    }

    @JSGetter
    public String email() {
        return email;
    }

    @JSFunction
    public void call() {
        HostServices hostServices = MementoApp.app.getHostServices();
        hostServices.showDocument("tel:"+phone);
    }

    @JSFunction
    public void show() {
    }

    @JSFunction
    public void sendSMS(String text) {
    }

    @JSFunction
    public void sendEmail(String subject, String text) {
        HostServices hostServices = MementoApp.app.getHostServices();
        hostServices.showDocument("mailto:"+email
                +"?subject="+encodeMailtoPart(subject)
                +"&body="+encodeMailtoPart(text));
    }

    /**
     * URLEncoder uses form encoding, where a space becomes "+", so each "+" is swapped for %20; a
     * literal plus is already %2B and is untouched. Example: "Hi there+" gives "Hi+there%2B", then
     * "Hi%20there%2B". A null value gives an empty part. UTF-8 must exist on every Java platform,
     * so the catch only wraps the checked exception.
     */
    private static String encodeMailtoPart(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public String getClassName() {
        return "JSContact";
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(fullName);
        if (phone != null) {
            str.append(" ").append(phone);
        }
        if (email != null) {
            str.append(" ").append(email);
        }
        return str.toString();
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }
}
