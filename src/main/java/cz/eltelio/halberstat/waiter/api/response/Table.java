/*
 * Holds one table, whose id and name come from the server and whose position, colour and shape
 * come from the saved floor plan. The screen attaches the open accounts with setAccounts or
 * addAccount and the view with setView. getBackground builds the table's drawable from colour and
 * shape. getTotalOrderPrice sums whatever accounts are attached at the time of the call, so it
 * reports 0 until some are added.
 */
package cz.eltelio.halberstat.waiter.api.response;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.eltelio.halberstat.waiter.model.TableShapeDef;
import cz.eltelio.halberstat.waiter.tool.BackgroundColor;
import cz.eltelio.halberstat.waiter.tool.ColorHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A table from the server (id, value) with its locally stored layout (x, y, color, shape). The
 * open accounts and the view are set on the screen and are never stored.
 */
public class Table implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("x")
    float x;

    @Expose
    @SerializedName("y")
    float y;

    @Expose
    @SerializedName("color")
    BackgroundColor color;

    @Expose
    @SerializedName("tableShapeDef")
    TableShapeDef tableShapeDef;

    List<Account> accounts;

    /**
     * transient keeps the view out of Java serialization, because android.view.View is not
     * Serializable. Gson also skips transient fields by default.
     */
    transient View view;

    public Integer getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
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

    public TableShapeDef getTableShapeDef()
    {
        return tableShapeDef;
    }

    public void setTableShapeDef(TableShapeDef tableShapeDef)
    {
        this.tableShapeDef = tableShapeDef;
    }

    public List<Account> getAccounts()
    {
        return accounts;
    }

    public void setAccounts(List<Account> accounts)
    {
        this.accounts = accounts;
    }

    /**
     * The list is created lazily here, so the first addAccount works even when setAccounts was
     * never called.
     */
    public void addAccount(Account account)
    {
        if (accounts == null)
        {
            accounts = new ArrayList<>();
        }
        accounts.add(account);
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }

    /**
     * The table's colour drawn in its shape; without a shape definition a rectangle.
     */
    public Drawable getBackground(Context context)
    {
        // A table with no shape definition, such as one not yet placed on a plan, is drawn as a
        // plain rectangle.
        Shape shape = tableShapeDef != null ? tableShapeDef.getBackgroundShape(context) : new RectShape();
        return ColorHelper.getBtBackgroundForColor(color, shape);
    }

    /**
     * Sum of the totals of the table's accounts; accounts without a total are skipped.
     */
    public double getTotalOrderPrice()
    {
        // For example, accounts with totals 45.0, null and 45.0 give 90.0. A null list, or one
        // with no totals, gives 0.0.
        double total = 0.0;
        if (accounts != null)
        {
            for (Account a : accounts)
            {
                if (a.getTotal() != null)
                {
                    total += a.getTotal();
                }
            }
        }
        return total;
    }
}
