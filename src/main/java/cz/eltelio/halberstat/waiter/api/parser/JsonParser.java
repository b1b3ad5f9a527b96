/*
 * Turns the server's JSON replies into the response types and supplies fixed demo replies built by
 * string concatenation from item, group, table and account fragments. Most parsers go through
 * parse, which hands the text to JsonTool and maps any exception to null; parseCustomers and
 * parsePrint build their own Gson instances. parseData links table groups to the shared table
 * objects, and the account parsers copy each account's lines into its order through fillOrder.
 * parseError and parseCustomers never throw: bad input gives null or an empty list.
 */
package cz.eltelio.halberstat.waiter.api.parser;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.AccountData;
import cz.eltelio.halberstat.waiter.api.response.AccountItem;
import cz.eltelio.halberstat.waiter.api.response.Customer;
import cz.eltelio.halberstat.waiter.api.response.Data;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.api.response.Print;
import cz.eltelio.halberstat.waiter.api.response.Response;
import cz.eltelio.halberstat.waiter.api.response.Table;
import cz.eltelio.halberstat.waiter.api.response.TableGroup;
import cz.eltelio.halberstat.waiter.tool.JsonTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the server's replies (one JSON object per reply; an error is {"error":"text"}) and holds
 * the canned replies of demo mode.
 */
public class JsonParser
{
    // building blocks of the demo data (catalogue, tables, open accounts)
    private static final String I_PIVO = "{\"id\":11,\"plu\":101,\"name\":\"Pivo 0,5\",\"price\":45.0,\"canVatShift\":false}";
    private static final String I_PIVO3 = "{\"id\":12,\"plu\":102,\"name\":\"Pivo 0,3\",\"price\":32.0,\"canVatShift\":false}";
    private static final String I_KOFOLA = "{\"id\":21,\"plu\":201,\"name\":\"Kofola 0,5\",\"price\":35.0,\"canVatShift\":false}";
    private static final String I_VODA = "{\"id\":22,\"plu\":202,\"name\":\"Voda\",\"price\":25.0,\"canVatShift\":false}";
    private static final String I_SVICKOVA = "{\"id\":31,\"plu\":301,\"name\":\"Svíčková\",\"price\":189.0,\"canVatShift\":true}";
    private static final String I_OSTATNI = "{\"id\":39,\"plu\":399,\"name\":\"Ostatní jídlo\",\"price\":0.0,\"canVatShift\":true}";
    private static final String I_HRANOLKY = "{\"id\":41,\"plu\":401,\"name\":\"Hranolky\",\"price\":45.0,\"canVatShift\":true}";
    private static final String I_BRAMBORY = "{\"id\":42,\"plu\":402,\"name\":\"Brambory\",\"price\":40.0,\"canVatShift\":true,\"discount\":5.0}";
    /**
     * Groups embed the same item fragments as the plus list, so Gson builds separate Item objects
     * for a group entry and the catalogue entry with the same id.
     */
    private static final String G_PIVO = "{\"id\":1,\"value\":\"Pivo\",\"sideDish\":0,\"groupPlus\":[" + I_PIVO + "," + I_PIVO3 + "]}";
    private static final String G_NEALKO = "{\"id\":2,\"value\":\"Nealko\",\"sideDish\":0,\"groupPlus\":[" + I_KOFOLA + "," + I_VODA + "]}";
    private static final String G_JIDLA = "{\"id\":3,\"value\":\"Hlavní jídla\",\"sideDish\":0,\"groupPlus\":[" + I_SVICKOVA + "," + I_OSTATNI + "]}";
    private static final String G_PRILOHY = "{\"id\":4,\"value\":\"Přílohy\",\"sideDish\":1,\"groupPlus\":[" + I_HRANOLKY + "," + I_BRAMBORY + "]}";
    /**
     * Two fragments of comma-separated table objects, used in both availableTables and
     * tableGroups; parseData later makes each group share the availableTables object.
     */
    private static final String T_1_4 = "{\"id\":1,\"value\":\"1\"},{\"id\":2,\"value\":\"2\"},{\"id\":3,\"value\":\"3\"},{\"id\":4,\"value\":\"4\"}";
    private static final String T_5_6 = "{\"id\":5,\"value\":\"5\"},{\"id\":6,\"value\":\"6\"}";
    /**
     * Demo open account whose items list is copied into its order when parsed through
     * parseAccountData; its total 90.0 equals its one line, 2 × 45.0.
     */
    private static final String A_7 = "{\"id\":7,\"value\":\"1\",\"total\":90.0,\"amount\":2.0,\"lock\":0,\"items\":["
            + "{\"id\":1000001,\"idPlu\":11,\"plu\":101,\"value\":\"Pivo 0,5\",\"price\":45.0,\"count\":2.0,\"discount\":0.0}]}";
    private static final String A_8 = "{\"id\":8,\"value\":\"1.1\",\"total\":35.0,\"amount\":1.0,\"lock\":0,\"idCust\":5,\"custName\":\"Jan Novák\",\"items\":["
            + "{\"id\":1000002,\"idPlu\":21,\"plu\":201,\"value\":\"Kofola 0,5\",\"price\":35.0,\"count\":1.0,\"discount\":0.0}]}";
    /**
     * The doubled backslash leaves a \n escape inside the JSON string, which Gson reads as a
     * newline.
     */
    private static final String BILL_1 = "Pivo 0,5  2 x 45,00 = 90,00\\nCELKEM 90,00\\n";

    public static final String DEMO_DATA = "{\"users\":[{\"id\":1,\"value\":\"Jana\",\"password\":\"1111\"},{\"id\":2,\"value\":\"Petr\",\"password\":\"2222\"}],"
            + "\"plus\":[" + I_PIVO + "," + I_PIVO3 + "," + I_KOFOLA + "," + I_VODA + "," + I_SVICKOVA + "," + I_OSTATNI + "," + I_HRANOLKY + "," + I_BRAMBORY + "],"
            + "\"groups\":[" + G_PIVO + "," + G_NEALKO + "," + G_JIDLA + "," + G_PRILOHY + "],"
            + "\"departments\":[{\"id\":1,\"value\":\"Nápoje\",\"groups\":[" + G_PIVO + "," + G_NEALKO + "]},{\"id\":2,\"value\":\"Kuchyně\",\"groups\":[" + G_JIDLA + "," + G_PRILOHY + "]}],"
            + "\"texts\":[{\"id\":1,\"name\":\"bez ledu\"},{\"id\":2,\"name\":\"s citronem\"},{\"id\":3,\"name\":\"malá porce\"}],"
            + "\"availableTables\":[" + T_1_4 + "," + T_5_6 + "],"
            + "\"tableGroups\":[{\"group\":\"Sál\",\"tables\":[" + T_1_4 + "]},{\"group\":\"Zahrádka\",\"tables\":[" + T_5_6 + "]}],"
            + "\"printers\":[{\"id\":1,\"value\":\"Pokladna\"},{\"id\":2,\"value\":\"Kuchyně\"}],"
            + "\"payments\":[{\"id\":1,\"value\":\"Hotovost\",\"course\":1.0},{\"id\":2,\"value\":\"Karta\",\"course\":1.0},{\"id\":3,\"value\":\"EUR\",\"course\":25.0}]}";
    public static final String DEMO_OPEN_ACCOUNTS = "{\"accounts\":[" + A_7 + "]}";
    public static final String DEMO_ACCOUNT = "{\"account\":[" + A_7 + "]}";
    public static final String DEMO_ACCOUNT2 = "{\"account\":[" + A_8 + "]}";
    /**
     * The id is sent as a JSON string here, unlike the numeric ids in the account fragments.
     */
    public static final String DEMO_ORDER = "{\"result\":\"ok\",\"id\":\"7\",\"value\":\"1\",\"print\":\"\"}";
    public static final String DEMO_PAYMENT = "{\"result\":\"ok\",\"id\":\"7\",\"print\":\"UCET 1\\n" + BILL_1 + "\"}";
    public static final String DEMO_SEPARATE = "{\"result\":\"ok\",\"id\":\"10\",\"value\":\"1.2\"}";
    public static final String DEMO_LOCK = "{\"result\":\"ok\"}";
    public static final String DEMO_CUSTOMER = "{\"id\":5,\"name\":\"Jan Novák\",\"info\":\"sleva 10 %\"}";
    public static final String DEMO_GET_PRINT = "{\"print\":\"UCET 1 (nahled)\\n" + BILL_1 + "\"}";

    /**
     * The text of the reply's "error" member, or null when there is none. Never throws: replies
     * that are not a JSON object (such as ok or locked) give null.
     */
    public static String parseError(String json)
    {
        try
        {
            // Malformed text throws here and lands in the empty catch, so the method returns null.
            JsonElement reply = com.google.gson.JsonParser.parseString(json);
            if (reply.isJsonObject())
            {
                JsonElement error = reply.getAsJsonObject().get("error");
                if (error != null && !error.isJsonNull())
                {
                    // An object or array under error is returned as its JSON text instead of
                    // failing in getAsString.
                    String text = error.isJsonPrimitive() ? error.getAsString() : error.toString();
                    // An empty error string counts as no error.
                    if (!text.isEmpty())
                    {
                        return text;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Null when the reply is not a JSON object.
     */
    public static Response parseResponse(String json)
    {
        // Goes through parse, so a non-object reply gives null rather than an exception.
        return parse(json, Response.class);
    }

    public static AccountData parseAccounts(String json)
    {
        // parseAccounts and parseAccount share parseAccountData, so both run fillOrder on every
        // account.
        return parseAccountData(json);
    }

    /**
     * The account's lines (items) are also put into its order as blocked, already ordered lines.
     */
    public static AccountData parseAccount(String json)
    {
        return parseAccountData(json);
    }

    public static Customer parseCustomer(String json)
    {
        return parse(json, Customer.class);
    }

    /**
     * Reply {"customers":[...]}; an empty list when there are none.
     */
    public static List<Customer> parseCustomers(String json)
    {
        List<Customer> customers = null;
        try
        {
            // getAsJsonObject throws for a non-object reply, which the catch turns into an empty
            // list; a missing customers member leaves list null, Gson returns null for it, and the
            // last line again gives an empty list.
            JsonElement list = com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("customers");
            // Only @Expose fields are read; Customer marks id, name and info.
            customers = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(list, new TypeToken<ArrayList<Customer>>(){}.getType());
        }
        catch (Exception e)
        {
        }
        return customers != null ? customers : new ArrayList<Customer>();
    }

    /**
     * The getData(*) reply; null when it is not a JSON object. A table group's tables are the
     * availableTables objects with the same id: the tables screen edits the table it shows and
     * stores availableTables (AccountsActivity, TableShapeDialog).
     */
    public static Data parseData(String json)
    {
        Data data = parse(json, Data.class);
        // Linking runs only when both lists arrived; otherwise the parsed data is returned
        // unchanged.
        if (data != null && data.getTableGroups() != null && data.getAvailableTables() != null)
        {
            for (TableGroup group : data.getTableGroups())
            {
                for (int i = 0; group.getTables() != null && i < group.getTables().size(); i++)
                {
                    for (Table table : data.getAvailableTables())
                    {
                        // Ids compare with equals, so boxed Integers match by value. Example: the
                        // group Sál lists tables 1 to 4, and each entry is replaced by the
                        // availableTables object with the same id, so a change to one shows in
                        // both.
                        if (table.getId().equals(group.getTables().get(i).getId()))
                        {
                            group.getTables().set(i, table);
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * The text of a getPrint reply {"print":"..."}. Print has no Gson annotations, so a plain Gson
     * reads it.
     */
    public static String parsePrint(String json)
    {
        try
        {
            // Print here is the response type; without @Expose on its fields, the Expose-only Gson
            // used elsewhere would skip them.
            Print print = new GsonBuilder().create().fromJson(json, Print.class);
            return print != null ? print.getPrint() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static AccountData parseAccountData(String json)
    {
        AccountData data = parse(json, AccountData.class);
        // A reply that fails to parse becomes an empty AccountData, so callers get empty lists
        // instead of null.
        if (data == null)
        {
            data = new AccountData();
        }
        // Both lists are walked; their getters create empty lists, so a reply holding only one of
        // them works.
        for (Account a : data.getAccount())
        {
            fillOrder(a);
        }
        for (Account a : data.getAccounts())
        {
            fillOrder(a);
        }
        return data;
    }

    private static void fillOrder(Account account)
    {
        if (account.getItems() != null)
        {
            // Each server line is appended to the order list, so calling this twice on one account
            // would add its lines twice.
            for (AccountItem i : account.getItems())
            {
                account.getOrder().add(new Item(i, true));
            }
        }
    }

    private static <T> T parse(String json, Class<T> clazz)
    {
        try
        {
            // Any exception from JsonTool, such as from malformed JSON, becomes null, which the
            // callers check.
            return JsonTool.createEntity(json, clazz);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
