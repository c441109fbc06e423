/*
 * Handles contact values stored as URIs whose authority is ContactObject.AUTHORITY, and turns each
 * one into a ContactObject whose name, phone and email come from the URI's query keys n, p and e
 * through GenericUrl's @Key mapping. The base class calls getURIObject to get these objects. A
 * card shows each contact's name above a phone link that opens a tel: URI, and scripts get the
 * contacts as a chain of JSContacts objects.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import javafx.application.HostServices;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ContactFieldController extends ObjectFieldControllerBase<ContactFieldController.ContactObject> {

  public static class ContactObject extends GenericUrl implements ITitledObject {
    public static final String AUTHORITY = "com.ixvara.droidbase.people";

    @Key("n")
    String name;
    @Key("p")
    String phone;
    @Key("e")
    String email;

    public ContactObject(URI uri) {
      super(uri);
    }

    @Override
    public String getTitle() {
      return name;
    }
  }

  @Override
  public String getTitle() {
    return "field.type.contact";
  }

  @Override
  protected ContactObject getURIObject(URI authority) {
    // Any URI with a different authority gives null.
    return isContactUri(authority) ? new ContactObject(authority) : null;
  }

  @Override
  protected Node createObjectViewNode(EntryField field, ContactObject obj, Pane parent) {
    Label title = new Label(obj.name);
    title.setStyle("-fx-font-size:14;");
    title.setWrapText(true);

    // HyperlinkLabel turns the bracketed text into a link.
    HyperlinkLabel phone = new HyperlinkLabel("[" + obj.phone + "]");
    phone.setStyle("-fx-font-size:12;");
    phone.setOnAction(event -> {
      HostServices hostServices = MementoApp.app.getHostServices();
      // The platform's host services open the tel: URI.
      hostServices.showDocument("tel:"+obj.phone);
    });

    return new VBox(title, phone);
  }

  @Override
  public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
    return FieldTitlePosition.LEFT_TOP;
  }

  @Override
  protected Node createCardEditNewNode(EntryField field, Pane parent) {
    // Returns no node, so there is no editor for adding a new contact on the card.
    return null;
  }

  @Override
  public String getCode() {
    return "ft_contact";
  }

  private boolean isContactUri(URI uri) {
    return StringUtils.equals(uri.getAuthority(), ContactObject.AUTHORITY);
  }

  @Override
  public Object getJavaScriptValue(EntryField field, Scriptable scope) {
    List<JSContacts> jsContacts = getObjects(field).stream()
        .map(c -> new JSContacts(c.name, c.phone, c.email))
        .peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope))
        .collect(Collectors.toList());

    // Each contact is linked to the one after it, so three contacts give 0 to 1 and 1 to 2, and
    // the last has no next.
    for(int i = 0 ; i < jsContacts.size() - 1 ; ++i) {
      jsContacts.get(i).setNext(jsContacts.get(i + 1));
    }

    // Scripts start from the first contact and follow next, and they get null when there are none.
    return jsContacts.size() > 0 ? jsContacts.get(0) : null;
  }
}
