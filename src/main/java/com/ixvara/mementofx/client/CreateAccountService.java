/*
 * Registers a new account through MementoAPI on a background task. set stores the account details
 * and returns this so start can be chained, and each run sends the values held at that moment.
 */
package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CreateAccountService extends Service<Void>
{
    private String email;
    private String username;
    private String pass;
    private boolean slave;

    /**
     * Parameter order is username, password, email, which differs from the field order.
     */
    public CreateAccountService set(String username, String pass, String email, boolean slave)
    {
        this.email = email;
        this.pass = pass;
        this.username = username;
        this.slave = slave;
        return this;
    }

    @Override
    protected Task<Void> createTask()
    {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception
            {
                MementoAPI.GET.register(username, pass, email, slave);
                return null;
            }
        };

    }
}
