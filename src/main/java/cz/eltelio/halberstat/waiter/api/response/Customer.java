/*
 * Customer entry from the customers reply, read by an Expose-only Gson. id, name and info keep
 * their JSON names, and info may be null or empty, which the list row hides.
 */
package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Customer implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("name")
    String name;

    @Expose
    @SerializedName("info")
    String info;

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getInfo()
    {
        return info;
    }
}
