package cz.eltelio.halberstat.waiter.api.response;

import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.eltelio.halberstat.waiter.tool.BackgroundColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of tables from the server with its locally stored position and colour. The tables come
 * from the server only and are not stored with the layout.
 */
public class TableGroup implements Serializable
{
    @Expose
    @SerializedName("group")
    String group;

    @Expose
    @SerializedName("x")
    float x;

    @Expose
    @SerializedName("y")
    float y;

    @Expose
    @SerializedName("color")
    BackgroundColor color;

    @Expose(serialize = false)
    @SerializedName("tables")
    ArrayList<Table> tables;

    transient View view;

    public String getGroup()
    {
        return group;
    }

    public float getX()
    {
        return x;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public float getY()
    {
        return y;
    }

    public void setY(float y)
    {
        this.y = y;
    }

    public BackgroundColor getColor()
    {
        return color;
    }

    public void setColor(BackgroundColor color)
    {
        this.color = color;
    }

    public List<Table> getTables()
    {
        return tables;
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }
}
