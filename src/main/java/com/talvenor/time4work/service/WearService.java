/*
 * Answers messages from a paired wearable. Requests on "/tasklist" and "/task" are answered by
 * writing task data as Wearable data items. "/start", "/stop" and "/adjust" become local
 * broadcasts that carry the task id. Replies need a connected GoogleApiClient and a target node;
 * ensureConnected creates them on first use and keeps them in the client and nodeId fields for
 * later messages, and onDestroy disconnects the client. Task rows come from the shared Program
 * database through loadTasks, which turns them into TaskItem objects that putTaskData flattens
 * into DataMaps.
 */
package com.talvenor.time4work.service;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.talvenor.time4work.data.Time4WorkDatabase;
import com.talvenor.time4work.ui.Program;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private GoogleApiClient client;
	/**
	 * Id of the wearable node picked by findNodeId; once found it is cached and reused for every
	 * later reply, never looked up again.
	 */
	private String nodeId;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (client != null && client.isConnected()) {
			client.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle) {
	}

	/**
	 * Blocks until the connected-node list arrives, then returns the id of the first nearby node,
	 * or of the last listed node if none is nearby; returns null when no node is connected.
	 */
	private static String findNodeId(GoogleApiClient client) {
		NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client).await();
		String nodeId = null;
		for (Node node : result.getNodes()) {
			nodeId = node.getId();
			if (node.isNearby()) {
				break;
			}
		}
		return nodeId;
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.w("Time4Work", "Watch connection failed: " + connectionResult.toString());
	}
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String path = messageEvent.getPath();
		byte[] data = messageEvent.getData();
		
		// Replies with every task loadTasks returns (argument 0 means no id filter), packed as a
		// list of DataMaps under "items"; nothing is written when no node id is known.
		if ("/tasklist".equals(path)) {
			if (ensureConnected()) {
				List<TaskItem> taskList = loadTasks(0);
				
				PutDataMapRequest putRequest = PutDataMapRequest.create("/tasklist");
				DataMap card = putRequest.getDataMap();
				// The timestamp makes each put differ from the previous one, so the data item
				// changes even when the task data is the same.
				card.putLong("timestamp", System.currentTimeMillis());
				List<DataMap> items = new ArrayList<>();
				for (TaskItem task : taskList) {
					DataMap item = new DataMap();
					putTaskData(item, task);
					items.add(item);
				}
				card.putDataMapArrayList("items", (ArrayList<DataMap>)items);
				PutDataRequest request = putRequest.asPutDataRequest();
				Wearable.DataApi.putDataItem(client, request).await();
			}
			
		} else if ("/task".equals(path)) {
			// The payload is the task id as decimal text, for example the bytes "42" give task 42.
			int taskId = Integer.parseInt(new String(data));
			if (ensureConnected()) {
				List<TaskItem> taskList = loadTasks(taskId);
				// When the task is on hold or not in the query result, no reply is written at all.
				if (!taskList.isEmpty()) {
					PutDataMapRequest putRequest = PutDataMapRequest.create("/task");
					DataMap card = putRequest.getDataMap();
					card.putLong("timestamp", System.currentTimeMillis());
					putTaskData(card, taskList.get(0));
					PutDataRequest request = putRequest.asPutDataRequest();
					Wearable.DataApi.putDataItem(client, request).await();
				}
			}
			
		} else if ("/start".equals(path) && data != null) {
			// Start, stop and adjust are not handled in this service; they only become broadcasts
			// for a receiver in the app that listens for these actions.
			int taskId = Integer.parseInt(new String(data));
			Intent broadcastIntent = new Intent("com.talvenor.time4work.action.START_TASK");
			broadcastIntent.putExtra("taskId", taskId);
			sendBroadcast(broadcastIntent);

		} else if ("/stop".equals(path) && data != null) {
			int taskId = Integer.parseInt(new String(data));
			Intent broadcastIntent = new Intent("com.talvenor.time4work.action.STOP_TASK");
			broadcastIntent.putExtra("taskId", taskId);
			sendBroadcast(broadcastIntent);

		} else if ("/adjust".equals(path) && data != null) {
			// Payload: "<taskId>|<time>"
			String str = new String(data);
			// With "12|45" the id is the text before the first bar (12) and the time is everything
			// after it (45).
			int taskId = Integer.parseInt(str.substring(0, str.indexOf("|")));
			int time = Integer.parseInt(str.substring(str.indexOf("|") + 1));
			Intent broadcastIntent = new Intent("com.talvenor.time4work.action.SET_TASK_DURATION");
			broadcastIntent.putExtra("taskId", taskId);
			broadcastIntent.putExtra("time", time);
			sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Builds items from the task-detail query using the "showFutureList" and "listOrder"
	 * preferences; a taskId of zero or less keeps every task, a positive id keeps only the
	 * matching one. Any exception is printed and the tasks collected so far are returned, so
	 * callers get an empty or partial list rather than an error.
	 */
	private List<TaskItem> loadTasks(int taskId) {
		List<TaskItem> result = new ArrayList<>();
		
		try {
			boolean excludeTasksFromFuture = !Program.preferences.getBoolean("showFutureList", true);
			int orderBy = Integer.parseInt(Program.preferences.getString("listOrder", "0"));
			
			Cursor cursor = Program.database.queryTaskDetails(new Date(), 0, -2, null,
					excludeTasksFromFuture, true, true, true, true, 0, orderBy, 0);

			result.clear();
			while (cursor.moveToNext()) {
				// Tasks on hold are skipped entirely, so they never reach the watch.
				if (!Time4WorkDatabase.getBooleanColumn(cursor, "on_hold")) {
					TaskItem item = new TaskItem();
					item.taskId = cursor.getInt(cursor.getColumnIndex("_id"));
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					item.project = cursor.getString(cursor.getColumnIndex("client")) + " - " + cursor.getString(cursor.getColumnIndex("proj_name"));
					item.parent = cursor.getString(cursor.getColumnIndex("parent_name"));
					item.icon = cursor.getShort(cursor.getColumnIndex("icon"));
					item.color = cursor.getInt(cursor.getColumnIndex("color"));
					// Names are cut to their first 30 characters before sending.
					if (item.name.length() > 30) {
						item.name = item.name.substring(0, 30);
					}
					
					boolean isRunning = false;
					Date chkIn = parseDate(cursor.getString(cursor.getColumnIndex("check_in")));
					Date chkOut = parseDate(cursor.getString(cursor.getColumnIndex("check_out")));
					int time = cursor.getInt(cursor.getColumnIndex("time"));
					Date today = new Date();
					// A task counts as running when it has a check-in today and no check-out; its
					// elapsed whole minutes are added to the stored time. Example: stored 30,
					// check-in at 09:00, now 10:45 gives 30 + 105 = 135.
					if (chkOut == null && chkIn != null && DateUtils.isToday(chkIn.getTime()) && DateUtils.isToday(today.getTime())) {
						time += (today.getTime() - chkIn.getTime()) / 1000 / 60;
						isRunning = true;
					}
					item.time = time;
					item.running = isRunning;
					
					if (taskId <= 0 || item.taskId == taskId) {
						result.add(item);
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static void putTaskData(DataMap dataMap, TaskItem task) {
		dataMap.putInt("id", task.taskId);
		dataMap.putString("name", task.name);
		dataMap.putString("project", task.project);
		dataMap.putString("parent", task.parent);
		dataMap.putInt("time", task.time);
		dataMap.putInt("icon", task.icon);
		dataMap.putInt("color", task.color);
		dataMap.putBoolean("isRunning", task.running);
	}
	
	/**
	 * Returns null both for a null column and for text that doesn't match "yyyy-MM-dd HH:mm", so
	 * the running check treats either as missing.
	 */
	private static Date parseDate(String str) {
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			return str != null ? parser.parse(str) : null;
		} catch (ParseException x) {
			return null;
		}
	}
	
	/**
	 * Builds the client on first use, connects it with a blocking call and looks up a node if none
	 * is cached; returns true only when a node id is known.
	 */
	private boolean ensureConnected() {
		if (client == null) {
			client = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		client.blockingConnect(TimeUnit.MILLISECONDS);
		if (nodeId == null) nodeId = findNodeId(client);
		
		return nodeId != null;
	}
	
	//-- Inner classes -----------
	
	final class TaskItem {
		/**
		 * Mirrors the keys written by putTaskData; time is in minutes and, for a running task,
		 * includes the current session.
		 */
		int taskId;
		String name;
		String project;
		String parent;
		int time;
		int icon;
		int color;
		boolean running;
	}
}
