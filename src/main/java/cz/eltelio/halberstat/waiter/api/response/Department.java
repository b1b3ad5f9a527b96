/*
 * Department from the getData reply: an id, a display name and its product groups, which Gson
 * fills as nested Group objects separate from Data's top-level groups list.
 */
package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Department implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("groups")
    ArrayList<Group> groups;

    public Integer getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    public ArrayList<Group> getGroups()
    {
        return groups;
    }
}
