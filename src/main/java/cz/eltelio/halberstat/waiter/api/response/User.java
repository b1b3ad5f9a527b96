package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A waiter. The login PIN (password) comes with the data and is checked on the device.
 */
public class User implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("password")
    String password;

    public Integer getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }
}
