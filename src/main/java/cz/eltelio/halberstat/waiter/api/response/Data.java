package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The getData(*) reply: users, catalogue, note texts, tables, printers and payment types.
 */
public class Data implements Serializable
{
    @Expose
    @SerializedName("users")
    ArrayList<User> users;

    @Expose
    @SerializedName("plus")
    ArrayList<Item> plus;

    @Expose
    @SerializedName("groups")
    ArrayList<Group> groups;

    @Expose
    @SerializedName("departments")
    ArrayList<Department> departments;

    @Expose
    @SerializedName("texts")
    ArrayList<Item> texts;

    @Expose
    @SerializedName("availableTables")
    ArrayList<Table> availableTables;

    @Expose
    @SerializedName("tableGroups")
    ArrayList<TableGroup> tableGroups;

    @Expose
    @SerializedName("printers")
    ArrayList<Printer> printers;

    @Expose
    @SerializedName("payments")
    ArrayList<Payment> payments;

    public ArrayList<Item> getPlus()
    {
        return plus;
    }

    public ArrayList<Group> getGroups()
    {
        return groups;
    }

    public ArrayList<Department> getDepartments()
    {
        return departments;
    }

    public ArrayList<Item> getTexts()
    {
        return texts;
    }

    public ArrayList<Table> getAvailableTables()
    {
        return availableTables;
    }

    public ArrayList<TableGroup> getTableGroups()
    {
        return tableGroups;
    }

    public ArrayList<Printer> getPrinters()
    {
        return printers;
    }

    public ArrayList<Payment> getPayments()
    {
        return payments;
    }

    /**
     * Index of the printer with this id in getPrinters(), 0 when there is none.
     */
    public int getPrinterPosition(int printerId)
    {
        if (printers != null)
        {
            for (int i = 0; i < printers.size(); i++)
            {
                if (printers.get(i).getId() != null && printers.get(i).getId() == printerId)
                {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The catalogue item with this id, or null. The shared object is returned, not a copy.
     */
    public Item findItemById(int id)
    {
        if (plus != null)
        {
            for (Item i : plus)
            {
                if (i.getId() != null && i.getId() == id)
                {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * A copy of the catalogue item with this PLU number, or null: the caller sets the price typed
     * for a zero-priced item on it, and the catalogue keeps its zero.
     */
    public Item findItemByIdPlu(int plu)
    {
        if (plus != null)
        {
            for (Item i : plus)
            {
                if (i.getIdPlu() != null && i.getIdPlu() == plu)
                {
                    return new Item(i);
                }
            }
        }
        return null;
    }

    /**
     * The user whose password is the typed code, or null.
     */
    public User login(String code)
    {
        if (users != null)
        {
            for (User u : users)
            {
                if (u.password != null && u.password.equals(code))
                {
                    return u;
                }
            }
        }
        return null;
    }
}
