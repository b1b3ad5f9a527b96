/*
 * Holds one group as Gson reads it from the server's JSON. Each getter hands back its field as
 * stored, so any of them is null when its key is missing.
 */
package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of catalogue items. sideDish 1 marks the side-dish group.
 */
public class Group implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("sideDish")
    Integer sideDish;

    @Expose
    @SerializedName("groupPlus")
    ArrayList<Item> groupPlus;

    public Integer getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    public Integer getSideDish()
    {
        return sideDish;
    }

    /**
     * The list itself is returned, not a copy, so a caller that changes it changes this group's
     * items.
     */
    public ArrayList<Item> getGroupPlus()
    {
        return groupPlus;
    }
}
