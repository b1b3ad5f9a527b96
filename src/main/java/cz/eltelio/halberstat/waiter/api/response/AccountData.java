package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply to getAccount ("account", the requested account first) and getAccounts ("accounts", the
 * open accounts). Neither getter returns null.
 */
public class AccountData implements Serializable
{
    @Expose
    @SerializedName("account")
    ArrayList<Account> account;

    @Expose
    @SerializedName("accounts")
    ArrayList<Account> accounts;

    public List<Account> getAccount()
    {
        if (account == null)
        {
            account = new ArrayList<>();
        }
        return account;
    }

    public List<Account> getAccounts()
    {
        if (accounts == null)
        {
            accounts = new ArrayList<>();
        }
        return accounts;
    }
}
