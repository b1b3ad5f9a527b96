package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A server printer. Ids 0 and -1 are reserved on the device (own printer, delete).
 */
public class Printer implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    public Integer getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Spinners show the printer's name.
     */
    @Override
    public String toString()
    {
        return value;
    }
}
