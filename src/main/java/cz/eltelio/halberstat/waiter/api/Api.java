/*
 * Sends a waiter device's requests as JSON text to a server over TCP through ConnectTask, and
 * hands each reply or failure to a caller's TcpClient.OnMessageReceived listener. Each request is
 * built either by string concatenation or by Gson serialization of a request object, and carries
 * the device uid from PreferenceTool; many also carry the active user's id and a packet id from
 * getUniquePacketId. When PreferenceTool reports demo mode, most methods skip the network and
 * return a canned JsonParser string. Order and payment requests that fail are kept in the static
 * QUEUE until processQueue sends them again. getAccount and getAccount2 first call setLock and
 * only fetch the account when the lock reply's result is "ok".
 */
package cz.eltelio.halberstat.waiter.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.eltelio.halberstat.waiter.api.parser.JsonParser;
import cz.eltelio.halberstat.waiter.api.request.Order;
import cz.eltelio.halberstat.waiter.api.request.Payment;
import cz.eltelio.halberstat.waiter.api.request.PaymentItem;
import cz.eltelio.halberstat.waiter.api.request.Print;
import cz.eltelio.halberstat.waiter.api.request.Separate;
import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.api.response.Response;
import cz.eltelio.halberstat.waiter.api.socket.ConnectTask;
import cz.eltelio.halberstat.waiter.api.socket.TcpClient;
import cz.eltelio.halberstat.waiter.tool.AccountPayment;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so callers use the class without an instance, and the queue and packet
 * counter are shared by the whole process.
 */
public class Api implements Serializable {

    /**
     * Serialized requests waiting to be resent. Null means nothing is pending. addQueue or a
     * failure in processQueue creates the list lazily, and processQueue takes the whole list and
     * resets the field to null.
     */
    public static List<String> QUEUE;

    /**
     * The list is created on demand because processQueue leaves QUEUE null after taking it.
     */
    private static void addQueue(String request) {
        if (QUEUE == null)
            QUEUE = new ArrayList<>();

        QUEUE.add(request);
    }

    // escapes a value placed inside a JSON string literal
    private static String escape(String value) {
        // A null value is returned as null, and string concatenation then writes the text null
        // between the quotes.
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a\" first becomes a\\" and then a\\\".
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Resends every queued request, each through its own ConnectTask, and starts them all without
     * waiting for any reply. The listener gets one callback per request: the reply on success, or
     * connectionFailed on failure.
     */
    public static void processQueue(final TcpClient.OnMessageReceived listener) {
        // The queue is detached before sending, so requests that fail now go into a fresh list
        // rather than the one being iterated.
        List<String> activeQueue = QUEUE;
        QUEUE = null;

        if (activeQueue != null && !activeQueue.isEmpty()) {
            for (final String request : activeQueue) {
                ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                    @Override
                    public void messageReceived(String message) {
                        // As on the first attempt, a database that is not connected keeps the
                        // request queued.
                        if (message.contains("Database not connected"))
                            connectionFailed();
                        else
                            listener.messageReceived(message);
                    }

                    @Override
                    public void connectionFailed() {
                        // A failed request is added to whichever queue is current when the failure
                        // arrives, which may already hold other requests that failed again.
                        if (QUEUE == null)
                            QUEUE = new ArrayList<>();

                        QUEUE.add(request);

                        listener.connectionFailed();
                    }
                });
                // execute receives the single request string as its only argument.
                myClient.execute(request);
            }
        }
    }

    /**
     * Fetches the full data set for this device. A "Database not connected" reply is reported as
     * connectionFailed, and nothing is queued. In demo mode the listener synchronously receives
     * DEMO_DATA.
     */
    public static void getData(final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            final String uid = PreferenceTool.getInstance().getUid();
            // The uid is concatenated without escaping, so it must contain no quote or backslash
            // to keep the JSON valid.
            String[] request = {"{ \"command\": \"getData(*)\", \"deviceId\":\"" + uid + "\" }"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            });
            myClient.execute(request);
        } else {
            listener.messageReceived(JsonParser.DEMO_DATA);
        }
    }

    /**
     * Requests the customer list. Unlike the other getters there is no demo branch, so in demo
     * mode nothing is sent and the listener is not called.
     */
    public static void getCustomers(final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            final String uid = PreferenceTool.getInstance().getUid();
            String[] request = {"{ \"command\": \"getCustomers\", \"deviceId\":\"" + uid + "\" }"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            });
            myClient.execute(request);
        }
    }

    /**
     * Requests the open accounts. The not-connected reply is treated like getData's; demo mode
     * returns DEMO_OPEN_ACCOUNTS.
     */
    public static void getAccounts(final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            final String uid = PreferenceTool.getInstance().getUid();
            String[] request = {"{ \"command\": \"getAccounts\", \"deviceId\":\"" + uid + "\" }"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            });
            myClient.execute(request);
        } else {
            listener.messageReceived(JsonParser.DEMO_OPEN_ACCOUNTS);
        }
    }

    /**
     * Values sent as the "lock" field of setLock. LOCK_UNLOCKING together with accountId -1 is
     * answered locally by setLock without a request.
     */
    public static final int LOCK_UNLOCKING = 0;
    public static final int LOCK_ORDERING = 1;
    public static final int LOCK_PAYMENT = 2;

    /**
     * Runs two requests in sequence: setLock at lockLevel, then getAccount once the lock succeeds.
     * If the lock reply does not parse to a result of "ok", the listener gets the literal string
     * "locked" instead of account data. The second reply is forwarded as is, without the
     * not-connected check.
     */
    public static void getAccount(final Integer accountId, final String accountValue, final int lockLevel, final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            Api.setLock(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else {
                        // A parse result of null also takes the "locked" branch.
                        Response r = JsonParser.parseResponse(message);
                        if (r != null && r.getResult().equals("ok")) {//zamceno
                            final String uid = PreferenceTool.getInstance().getUid();
                            // accountId goes in unquoted as a JSON number, so a null id is written
                            // as the bare word null. Only the value is escaped.
                            String[] request = {"{ \"command\": \"getAccount\", \"deviceId\":\"" + uid + "\", \"id\":" + accountId + " , \"value\":\"" + escape(accountValue) + "\"}"};
                            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                                @Override
                                public void messageReceived(String message) {
                                    listener.messageReceived(message);
                                }

                                @Override
                                public void connectionFailed() {
                                    listener.connectionFailed();
                                }
                            });
                            myClient.execute(request);
                        } else { //nezamceno
                            listener.messageReceived("locked");
                        }
                    }
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            }, lockLevel, accountId);
        } else {
            listener.messageReceived(JsonParser.DEMO_ACCOUNT);
        }
    }

    /**
     * Same lock-then-fetch sequence as getAccount, with the lock level fixed at LOCK_ORDERING.
     * Demo mode returns DEMO_ACCOUNT2 instead of DEMO_ACCOUNT.
     */
    public static void getAccount2(final Integer accountId, final String accountValue, final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            setLock(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else {
                        Response r = JsonParser.parseResponse(message);
                        if (r != null && r.getResult().equals("ok")) {//zamceno
                            final String uid = PreferenceTool.getInstance().getUid();
                            String[] request = {"{ \"command\": \"getAccount\", \"deviceId\":\"" + uid + "\", \"id\":" + accountId + " , \"value\":\"" + escape(accountValue) + "\"}"};
                            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                                @Override
                                public void messageReceived(String message) {
                                    listener.messageReceived(message);
                                }

                                @Override
                                public void connectionFailed() {
                                    listener.connectionFailed();
                                }
                            });
                            myClient.execute(request);
                        } else { //nezamceno
                            listener.messageReceived("locked");
                        }
                    }
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            }, LOCK_ORDERING, accountId);
        } else {
            listener.messageReceived(JsonParser.DEMO_ACCOUNT2);
        }
    }

    public static void order(final TcpClient.OnMessageReceived listener, final Account account) {
        if (!PreferenceTool.getInstance().isDemo()) {
            Order order = new Order();
            // A fresh Account gets only the fields copied below, so whatever else the caller's
            // account holds is left out of the serialized order.
            Account orderAccount = new Account(); //neposilam cely account

            orderAccount.setId(account.getId());
            orderAccount.setValue(account.getValue());
            orderAccount.setVatShift(account.getVatShift());
            orderAccount.setAmount(account.getAmount());
            orderAccount.setPrinter(account.getPrinter());
            orderAccount.setTotal(account.getTotal());
            orderAccount.setWhole(account.getWhole());

            /* zatim neukladam zbozi do uctu */
            orderAccount.setItems(new ArrayList<>());

            final String uid = PreferenceTool.getInstance().getUid();
            order.setDeviceId(uid);
            order.setUserId(Active.user.getId());

            // The packet id is fixed here and serialized once into finalRequest, so a queued copy
            // is resent with the same id and body.
            order.setPacketId(getUniquePacketId());

            // The active order becomes the order sent, while the items list above is sent empty.
            orderAccount.setOrder(account.getActiveOrder());
            order.setAccount(orderAccount);

            Gson gson = new GsonBuilder().create();
            final String finalRequest = gson.toJson(order);
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    // Each run of CR and LF characters becomes the two characters backslash and n,
                    // so the reply reaches the listener as one line. For example, "a\r\nb" becomes
                    // a\nb.
                    message = message.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");
                    // Both a not-connected reply and a failed connection put the request in QUEUE
                    // for processQueue.
                    if(message.contains("Database not connected")) {
                        addQueue(finalRequest);
                        listener.connectionFailed();
                    }
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    addQueue(finalRequest);
                    listener.connectionFailed();
                }
            });
            myClient.execute(finalRequest);
        } else {
            listener.messageReceived(JsonParser.DEMO_ORDER);
        }
    }

    public static void pay(final TcpClient.OnMessageReceived listener, Account account, Integer printerId, Boolean vatShift, AccountPayment paymentItems, List<Item> itemsToPay) {
        if (!PreferenceTool.getInstance().isDemo()) {
            Payment payment = new Payment();
            final String uid = PreferenceTool.getInstance().getUid();
            payment.setDeviceId(uid);
            payment.setUserId(Active.user.getId());
            payment.setPacketId(getUniquePacketId());

            Account paymentAccount = new Account();

            paymentAccount.setId(account.getId());
            // The printer comes from the printerId argument, not from the account.
            paymentAccount.setPrinter(printerId);
            paymentAccount.setValue(account.getValue());

            // whole is true only when the total count of all ordered items equals the total count
            // being paid. For example, an order of 2 and 1 items paid with counts 2 and 1 gives 3
            // == 3 and true; paying only the 2 gives false. The double sums are compared exactly.
            double orderCount = 0;
            for (Item i : account.getOrder())
                orderCount += i.getCount();

            double paidCount = 0;
            for (Item i : itemsToPay)
                paidCount += i.getCount();
            paymentAccount.setWhole(orderCount == paidCount);

            //neposilam vsechno zbozi v uctu, pro platbu staci poslat pouze zbozi pro platbu
            paymentAccount.setItems(null);
            paymentAccount.setOrder(itemsToPay);

            payment.setAccount(paymentAccount);

            // The list is created before the loop so that getPayment() can be appended to.
            payment.setPayment(new ArrayList<PaymentItem>());

            // Only id and amount are copied from each payment that getValidPayments returns.
            for (cz.eltelio.halberstat.waiter.api.response.Payment p : paymentItems.getValidPayments()) {
                PaymentItem pi = new PaymentItem();
                pi.setId(p.getId());
                pi.setAmount(p.getAmount());
                payment.getPayment().add(pi);
            }

            // VAT shift is set only when the caller asks for it and every item of the active order
            // allows it. One item whose getCanVatShift is false blocks it. Otherwise setVatShift
            // is never called on paymentAccount.
            boolean canVatShift = true;
            for (Item i : account.getActiveOrder())
                if (!i.getCanVatShift()) {
                    canVatShift = false;
                    break;
                }
            if (canVatShift && vatShift)
                payment.getAccount().setVatShift(true);

            Gson gson = new GsonBuilder().create();
            final String finalRequest = gson.toJson(payment);
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    // Line breaks are collapsed exactly as in order().
                    message = message.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");

                    if(message.contains("Database not connected")) {
                        addQueue(finalRequest);
                        listener.connectionFailed();
                    }
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    addQueue(finalRequest);
                    listener.connectionFailed();
                }
            });
            myClient.execute(finalRequest);
        } else {
            listener.messageReceived(JsonParser.DEMO_PAYMENT);
        }
    }

    /**
     * Sends a request to move orderMoveTo from the source account to the destination account,
     * which is named by toAccountName and flagged with whole.
     */
    public static void separate(final TcpClient.OnMessageReceived listener, Integer fromAccount, Integer toAccount, String toAccountName, List<Item> orderMoveTo, boolean whole) {
        if (!PreferenceTool.getInstance().isDemo()) {
            Separate separate = new Separate();
            final String uid = PreferenceTool.getInstance().getUid();
            separate.setDeviceId(uid);
            separate.setPacketId(getUniquePacketId());
            separate.setSource(fromAccount);
            separate.setDestination(toAccount);
            separate.setDestinationName(toAccountName);
            separate.setWhole(whole);
            separate.setItems(orderMoveTo);

            separate.setUserId(Active.user.getId());

            Gson gson = new GsonBuilder().create();
            final String finalRequest = gson.toJson(separate);
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {
                    message = message.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");
                    // Here a not-connected reply is only reported, while a failed connection also
                    // queues the request.
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    addQueue(finalRequest);
                    listener.connectionFailed();
                }
            });
            myClient.execute(finalRequest);
        } else {
            listener.messageReceived(JsonParser.DEMO_SEPARATE);
        }
    }

    /**
     * Sends the same getData(*) command as getData and forwards the reply without the
     * not-connected check. Demo mode answers the literal "ok".
     */
    public static void unlock(final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            String[] request = {"{ \"command\": \"getData(*)\", \"deviceId\":\"" + PreferenceTool.getInstance().getUid() + "\" }"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            });
            myClient.execute(request);
        } else {
            listener.messageReceived("ok");
        }
    }

    /**
     * There is no demo check, so a request is sent in every mode, and no packet id is set on the
     * Print object.
     */
    public static void print(final TcpClient.OnMessageReceived listener, Integer printerId, String text, Integer accountId) {
        Print printRequest = new Print();
        final String uid = PreferenceTool.getInstance().getUid();
        printRequest.setDeviceId(uid);
        printRequest.setPrinterId(printerId);
        printRequest.setText(text);
        printRequest.setAccountId(accountId);
        printRequest.setUserId(Active.user.getId());

        Gson gson = new GsonBuilder().create();

        final String finalRequest = gson.toJson(printRequest);
        ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String message) {
                listener.messageReceived(message);
            }

            @Override
            public void connectionFailed() {
                listener.connectionFailed();
            }
        });
        myClient.execute(finalRequest);
    }

    /**
     * Starts at -1 so that the first call takes the current time.
     */
    private static long lastPacketId = -1;

    /**
     * Returns the current time in milliseconds, or one more than the previous id when the clock
     * has not passed it, so ids strictly increase within a run. Two calls at millisecond 1000 give
     * 1000 and 1001, and a third call at 1001 gives 1002.
     */
    private static long getUniquePacketId() {
        long currentTimeInMillis = System.currentTimeMillis();
        if (lastPacketId >= currentTimeInMillis)
            lastPacketId++;
        else
            lastPacketId = currentTimeInMillis;

        return lastPacketId;
    }


    /**
     * Sends a lock request for accountId at level lock. The listener may be null, in which case
     * replies and failures are dropped.
     */
    public static void setLock(final TcpClient.OnMessageReceived listener, Integer lock, Integer accountId) {
        if (!PreferenceTool.getInstance().isDemo()) {
            // Unlocking every account is answered "ok" locally and sends nothing to the server.
            if (accountId == -1 && lock == LOCK_UNLOCKING) { //odemknuti vsech uctu
                if (listener != null)
                    listener.messageReceived("ok");
                return;
            }
            // Packet id, lock, userId and accountId go in as unquoted numbers, and lock.toString()
            // requires a non-null lock.
            String[] request = {"{ \"command\": \"setLock\", \"packetId\":" + getUniquePacketId() + ",\"deviceId\":\"" + PreferenceTool.getInstance().getUid() + "\", \"lock\":" + lock.toString() + ", \"userId\":" + Active.user.getId().toString() + ",  \"accountId\":" + accountId + " }"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String s) {
                    // Every reply is handed to JsonParser.parseError before the listener receives
                    // it.
                    JsonParser.parseError(s);
                    if (listener != null) {
                        listener.messageReceived(s);
                    }
                }

                @Override
                public void connectionFailed() {
                    if (listener != null) {
                        listener.connectionFailed();
                    }
                }
            });
            myClient.execute(request);
        } else {
            if (listener != null) {
                listener.messageReceived(JsonParser.DEMO_LOCK);
            }
        }
    }

    /**
     * Looks up a customer by card value for the account. accountId is a String but is written
     * unquoted, so it must hold numeric text. The listener may be null.
     */
    public static void getCustomer(final TcpClient.OnMessageReceived listener, String card, String accountId) {
        if (!PreferenceTool.getInstance().isDemo()) {
            String[] request = {"{ \"command\": \"getCustomer\", \"id\":" + accountId + " ,\"packetId\":" + getUniquePacketId() + ",\"deviceId\":\"" + PreferenceTool.getInstance().getUid() + "\",\"value\":\"" + escape(card) + "\" ,\"userId\":" + Active.getUser().getId() + "}"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String s) {
                    if (listener != null) {
                        listener.messageReceived(s);
                    }
                }

                @Override
                public void connectionFailed() {
                    if (listener != null) {
                        listener.connectionFailed();
                    }
                }
            });
            myClient.execute(request);
        } else {
            if (listener != null) {
                listener.messageReceived(JsonParser.DEMO_CUSTOMER);
            }
        }
    }

    /**
     * Builds the same request as getCustomer, but with the command setCustomer, to assign the
     * card's customer to the account.
     */
    public static void setCustomer(final TcpClient.OnMessageReceived listener, String card, String accountId) {
        if (!PreferenceTool.getInstance().isDemo()) {
            String[] request = {"{ \"command\": \"setCustomer\", \"id\":" + accountId + " ,\"packetId\":" + getUniquePacketId() + ",\"deviceId\":\"" + PreferenceTool.getInstance().getUid() + "\",\"value\":\"" + escape(card) + "\" ,\"userId\":" + Active.getUser().getId() + "}"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String s) {
                    if (listener != null) {
                        listener.messageReceived(s);
                    }
                }

                @Override
                public void connectionFailed() {
                    if (listener != null) {
                        listener.connectionFailed();
                    }
                }
            });
            myClient.execute(request);
        } else {
            if (listener != null) {
                listener.messageReceived(JsonParser.DEMO_CUSTOMER);
            }
        }
    }

    public static void setCustomerByCustomerId(final TcpClient.OnMessageReceived listener, String custId, String accountId) {
        if (!PreferenceTool.getInstance().isDemo()) {
            // Sends an empty value and identifies the customer through idCust instead of a card.
            String[] request = {"{ \"command\": \"setCustomer\", \"id\":" + accountId + " ,\"packetId\":" + getUniquePacketId() + ",\"deviceId\":\"" + PreferenceTool.getInstance().getUid() + "\",\"value\":\"\", \"idCust\":\"" + escape(custId) + "\",\"userId\":" + Active.getUser().getId() + "}"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {
                @Override
                public void messageReceived(String s) {
                    if (listener != null) {
                        listener.messageReceived(s);
                    }
                }

                @Override
                public void connectionFailed() {
                    if(listener != null) {
                        listener.connectionFailed();
                    }
                }
            });
            myClient.execute(request);
        } else {
            if(listener != null)
                listener.messageReceived(JsonParser.DEMO_CUSTOMER);
        }
    }

    /**
     * Requests print data for the account held in Active.account, with type 0. Unlike setLock,
     * packetId is written here as a quoted string.
     */
    public static void getPrint(final TcpClient.OnMessageReceived listener) {
        if (!PreferenceTool.getInstance().isDemo()) {
            final String uid = PreferenceTool.getInstance().getUid();
            String[] request = {"{ \"command\": \"getPrint\",\"id\":" + Active.account.getId() + ",\"type\":0 ,\"userId\":" + Active.getUser().getId() + " ,\"deviceId\":\"" + uid + "\", \"packetId\":\"" + getUniquePacketId() + "\" }"};
            ConnectTask myClient = new ConnectTask(new TcpClient.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {
                    // A not-connected reply is reported as connectionFailed, and nothing is
                    // queued.
                    if(message.contains("Database not connected"))
                        listener.connectionFailed();
                    else
                        listener.messageReceived(message);
                }

                @Override
                public void connectionFailed() {
                    listener.connectionFailed();
                }
            });
            myClient.execute(request);
        } else {
            listener.messageReceived(JsonParser.DEMO_GET_PRINT);
        }
    }
}
