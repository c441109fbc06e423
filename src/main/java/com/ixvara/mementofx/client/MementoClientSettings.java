/*
 * Keeps the HTTP proxy and private-server options as JavaFX properties, read from user config
 * properties when constructed. `save` writes them back to the application's user config, persists
 * it, then calls `apply`. `apply` turns the values into JVM-wide system properties and a default
 * `Authenticator`, then initialises the API client with the chosen server host. Settings only
 * affect network calls after `apply` has run, and a later change to a property needs another
 * `apply`.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MementoClientSettings {
    public ObjectProperty<Proxy.Type> type;
    public StringProperty host;
    public IntegerProperty port;
    public BooleanProperty auth;
    public StringProperty login;
    public StringProperty pass;
    public StringProperty privateServerHost;
    public BooleanProperty privateServer;

    public MementoClientSettings(Properties userConfig) {
        // Defaults to DIRECT when the key is missing; an unknown name makes `getEnum` return null.
        type = new SimpleObjectProperty<>(EnumUtils.getEnum(Proxy.Type.class,
                userConfig.getProperty("proxy_type", Proxy.Type.DIRECT.name())));
        host = new SimpleStringProperty(userConfig.getProperty("proxy_host"));
        // A missing or unparsable port falls back to 8080.
        port = new SimpleIntegerProperty(NumberUtils.toInt(userConfig.getProperty("proxy_port"), 8080));
        auth = new SimpleBooleanProperty(BooleanUtils.toBoolean(userConfig.getProperty("proxy_auth")));
        login = new SimpleStringProperty(userConfig.getProperty("proxy_login"));
        pass = new SimpleStringProperty(userConfig.getProperty("proxy_pass"));
        privateServerHost = new SimpleStringProperty(userConfig.getProperty("private_server_host", null));
        privateServer = new SimpleBooleanProperty(BooleanUtils.toBoolean(userConfig.getProperty("private_server")));
    }

    public void save() {
        Properties userConfig = MementoApp.app.getUserConfig();

        userConfig.setProperty("proxy_type", type.get().name());
        // `getValueSafe` writes an empty string for null, since `Properties.setProperty` rejects
        // null values.
        userConfig.setProperty("proxy_host", host.getValueSafe());
        userConfig.setProperty("proxy_port", String.valueOf(port.intValue()));

        userConfig.setProperty("proxy_auth", BooleanUtils.toStringTrueFalse(auth.get()));

        userConfig.setProperty("proxy_login", login.getValueSafe());
        userConfig.setProperty("proxy_pass", pass.getValueSafe());

        userConfig.setProperty("private_server_host", privateServerHost.getValueSafe());
        userConfig.setProperty("private_server", BooleanUtils.toStringTrueFalse(privateServer.get()));

        // Persisted before `apply`, so the stored config holds the new values even if applying
        // them fails.
        MementoApp.app.saveUserConfig();

        apply();
    }

    public MementoClientSettings apply() {
        // Only an HTTP proxy is set up; SOCKS and DIRECT both clear the proxy properties below.
        if (type.getValue() != null && type.getValue() == Proxy.Type.HTTP) {
            // One host and port serve both HTTP and HTTPS traffic.
            System.getProperties().setProperty("https.proxyHost", host.getValueSafe());
            System.getProperties().setProperty("https.proxyPort", String.valueOf(port.intValue()));
            System.getProperties().setProperty("http.proxyHost", host.getValueSafe());
            System.getProperties().setProperty("http.proxyPort", String.valueOf(port.intValue()));

            // Login and password are read now, so the authenticator keeps these values until the
            // next `apply`.
            String proxyLogin = login.getValueSafe();
            String proxyPass = pass.getValueSafe();

            if (auth.get()) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        // Only the proxy gets the proxy login; a server asking for its own gets none.
                        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxyLogin, proxyPass.toCharArray()) : null;
                    }
                });
            } else {
                // Clears any authenticator set by an earlier `apply`, so old proxy credentials
                // stop being offered.
                Authenticator.setDefault(null);
            }
        } else {
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
            Authenticator.setDefault(null);
        }

        // Called after the proxy properties are set, so the client is initialised with the proxy
        // already in place.
        MementoAPI.GET.init(getMementoServerHost());

        System.getProperties().setProperty("http.agent",
                "Memento/"+MementoApp.app.getProperties().getProperty("version"));

        return this;
    }

    public String getMementoServerHost() {
        if (privateServer.get()) {
            String host = privateServerHost.getValueSafe();
            if (!host.startsWith("http")) {
                host = "http://" + host;
            }
            return host;
        }
        return "https://cloud-server.example";
    }
}
