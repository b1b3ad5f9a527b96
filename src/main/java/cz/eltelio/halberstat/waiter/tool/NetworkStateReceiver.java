/*
 * On each broadcast it receives, checks connectivity through WifiTool.checkConnection and
 * rebroadcasts the result as the boolean extra connection on a Constants.CONNECTION_CHANGED
 * intent.
 */
package cz.eltelio.halberstat.waiter.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.eltelio.halberstat.waiter.Constants;

public class NetworkStateReceiver extends BroadcastReceiver
{
	public NetworkStateReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean connected = WifiTool.checkConnection(context);

		Intent i = new Intent(Constants.CONNECTION_CHANGED);
		i.putExtra("connection", connected);
		context.sendBroadcast(i);
	}
}
