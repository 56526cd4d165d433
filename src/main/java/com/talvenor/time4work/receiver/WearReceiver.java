/*
 * Forwards task events to a paired watch over the Wearable message API: TASK_STARTED sends
 * "/start" with "id|name", and TASK_STOPPED and TASK_MODIFIED send "/refresh" with just the id.
 * Sending runs on a new thread because blockingConnect and await block, and onReceive runs on the
 * main thread. The GoogleApiClient and the chosen node id are kept in fields of this instance and
 * reused by later sends from it.
 */
package com.talvenor.time4work.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.ui.Program;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient client;
	private String nodeId;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if ("com.talvenor.time4work.event.TASK_STARTED".equals(action)) {
			int taskId = intent.getIntExtra("taskId", 0);
			// If the task no longer exists when the event arrives, nothing is sent.
			Task task = Program.database.getTask(taskId);
			if (task != null) {
				// String.getBytes uses the platform default charset, which is UTF-8 on Android, so
				// the task name arrives in that encoding.
				String data = taskId + "|" + task.name;
				sendToWatch(context, "/start", data.getBytes());
			}
		} else if ("com.talvenor.time4work.event.TASK_STOPPED".equals(action) || "com.talvenor.time4work.event.TASK_MODIFIED".equals(action)) {
			int taskId = intent.getIntExtra("taskId", 0);
			String data = Integer.toString(taskId);
			sendToWatch(context, "/refresh", data.getBytes());
		}
	}

	private void sendToWatch(final Context context, final String eventKey, final byte[] json) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The client is built on the first send and registered with this receiver's own
				// callbacks.
				if (client == null)
					client = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(WearReceiver.this).addOnConnectionFailedListener(WearReceiver.this).build();

				client.blockingConnect(TimeUnit.MILLISECONDS);
				
				// The node is looked up only once per instance. When no nodes are connected,
				// nodeId stays null, nothing is sent and the lookup is repeated on the next send.
				if (nodeId == null) {
				    // Prefer the first nearby node, otherwise take the last connected one
					NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client).await();
					List<Node> nodes = result.getNodes();
					if (nodes != null) {
						Node node = null;
						for (Node currentNode : nodes) {
							node = currentNode;
							if (node.isNearby())
								break;
						}
						
						if (node != null)
							nodeId = node.getId();
					}
				}

				if (nodeId != null)
					Wearable.MessageApi.sendMessage(client, nodeId, eventKey, json).await();
				// Disconnects after every send, so the next send connects again.
				client.disconnect();
			}
		}).start();
	}
	
	@Override
	public final void onConnected(Bundle bundle) {
		// Nothing to do for this case.
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		// Nothing to do for this case.
	}

	@Override
	public final void onConnectionFailed(ConnectionResult result) {
		// Connection failures are only logged.
		Log.w("Time4Work", "Watch connection failed: " + result.toString());
	}
}
