package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Generic reply to setLock, order, payment and separate. id is the account id as text.
 */
public class Response implements Serializable
{
    @Expose
    @SerializedName("result")
    String result;

    @Expose
    @SerializedName("print")
    String print;

    @Expose
    @SerializedName("id")
    String id;

    @Expose
    @SerializedName("value")
    String value;

    public String getResult()
    {
        return result;
    }

    public String getPrint()
    {
        return print;
    }

    public String getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }
}
