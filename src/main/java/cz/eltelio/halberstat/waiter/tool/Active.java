/*
 * Process-wide static holders for the current user, the current account and a count that starts at
 * 1; every caller shares the same values, so a set made here is seen by all later gets.
 */
package cz.eltelio.halberstat.waiter.tool;

import cz.eltelio.halberstat.waiter.api.response.Account;
import cz.eltelio.halberstat.waiter.api.response.User;

import java.io.Serializable;

public class Active implements Serializable
{
	public static Double count = 1d;
	public static Account account;
	public static User user;

	public static User getUser()
	{
		return user;
	}

	public static void setUser(User user)
	{
		Active.user = user;
	}

	public static Account getAccount()
	{
		return account;
	}

	public static void setAccount(Account account)
	{
		Active.account = account;
	}

	public static Double getCount()
	{
		return count;
	}

	public static void setCount(Double count)
	{
		Active.count = count;
	}
}
