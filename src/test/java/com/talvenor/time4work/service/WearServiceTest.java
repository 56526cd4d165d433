/*
 * Feeds WearService the messages a watch would send and checks what it publishes as data items. It
 * also checks what WearReceiver sends back after a timer changes. The Wearable classes are driven
 * through static calls, so Wearable.reset clears them before and after each test, and
 * NodeApi.addConnectedNode decides which watch, if any, is reachable. deliver wraps a path and a
 * UTF-8 payload in a MessageEvent and idles the main looper. Replies are sent from threads
 * WearReceiver starts, so sent() polls until enough have arrived.
 */
package com.talvenor.time4work.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.receiver.WearReceiver;
import com.talvenor.time4work.ui.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/** The watch asks through WearService; WearReceiver tells the watch what changed. */
@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private Project project;

  @Before
  public void setUp() {
    Wearable.reset();
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    project = new Project();
    project.name = "Site";
    project.client = "Acme";
    Program.database.insertProject(project);
  }

  @After
  public void tearDown() {
    Wearable.reset();
  }

  private Task task(String name, boolean onHold) {
    Task task = new Task();
    task.name = name;
    task.projectId = project.id;
    task.onHold = onHold;
    Program.database.insertTask(task);
    return task;
  }

  private static void deliver(WearService service, String path, String data) {
    // A null payload stays null, as for /tasklist, which carries no data.
    service.deliverMessage(new MessageEvent(path, data == null ? null : data.getBytes(StandardCharsets.UTF_8)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for WearReceiver's sending threads. */
  private static List<MessageApi.SentMessage> sent(int count) throws InterruptedException {
    // Polls every 10 ms for up to 2000 tries, about 20 seconds, until count messages have gone
    // out. It returns the list either way, so a shortfall shows up as a failed index or assertion
    // rather than a hang.
    for (int i = 0; i < 2000 && MessageApi.getSentMessages().size() < count; i++) {
      Thread.sleep(10);
    }
    return MessageApi.getSentMessages();
  }

  private static String text(MessageApi.SentMessage message) {
    // The path and payload are joined by a space, for example "/start 3|Walls" for task 3.
    return message.getPath() + " " + new String(message.getData(), StandardCharsets.UTF_8);
  }

  @Test
  public void watchListsStartsStopsAndAdjustsTasks() throws Exception {
    // A connected watch; the second test shows that a node added with true is preferred over one
    // added with false.
    NodeApi.addConnectedNode("watch", true);
    Task walls = task("Walls", false);
    task("Roof", false);
    WearService service = Robolectric.buildService(WearService.class).create().get();

    deliver(service, "/tasklist", null);
    List<DataMap> items = DataApi.getDataItem("/tasklist").getDataMapArrayList("items");
    assertEquals(2, items.size());
    // Walls, though inserted first, is the second item of the published list.
    assertEquals(walls.id, items.get(1).getInt("id"));
    assertEquals("Walls", items.get(1).getString("name"));
    // The project label is the client and the project name joined by " - ".
    assertEquals("Acme - Site", items.get(1).getString("project"));

    deliver(service, "/start", Integer.toString(walls.id));
    assertTrue(Program.database.getTask(walls.id).isOpen());
    // A start sends /start with id|name, while a stop or an adjust sends /refresh with the id, so
    // the sent list grows by one each time.
    assertEquals("/start " + walls.id + "|Walls", text(sent(1).get(0)));
    deliver(service, "/task", Integer.toString(walls.id));
    assertTrue(DataApi.getDataItem("/task").getBoolean("isRunning"));

    deliver(service, "/stop", Integer.toString(walls.id));
    assertTrue(!Program.database.getTask(walls.id).isOpen());
    assertEquals("/refresh " + walls.id, text(sent(2).get(1)));

    // /adjust takes id|minutes and sets today's log to that value, which the /task item then
    // reports as its time.
    deliver(service, "/adjust", walls.id + "|45");
    assertEquals(45, Program.database.getLog(walls.id, new Date()).time);
    assertEquals("/refresh " + walls.id, text(sent(3).get(2)));
    deliver(service, "/task", Integer.toString(walls.id));
    assertEquals(45, DataApi.getDataItem("/task").getInt("time"));
    // Every message went to the only connected node.
    assertEquals("watch", sent(3).get(0).getNodeId());
  }

  @Test
  public void nodeChoiceHeldTasksLongNamesAndNoWatch() throws Exception {
    task("Held", true);
    Task longName = task("A name much longer than thirty characters", false);
    WearService service = Robolectric.buildService(WearService.class).create().get();

    deliver(service, "/tasklist", null);
    // With no connected node, nothing is published.
    assertNull("no watch: nothing put", DataApi.getDataItem("/tasklist"));

    NodeApi.addConnectedNode("far", false);
    NodeApi.addConnectedNode("near", true);
    deliver(service, "/tasklist", null);
    List<DataMap> items = DataApi.getDataItem("/tasklist").getDataMapArrayList("items");
    assertEquals("on hold is left out", 1, items.size());
    // Names longer than 30 characters are cut to their first 30.
    assertEquals("A name much longer than thirty", items.get(0).getString("name"));
    deliver(service, "/task", "9999");
    assertNull("unknown task: nothing put", DataApi.getDataItem("/task"));

    WearReceiver receiver = new WearReceiver();
    // An unknown task id sends nothing. The sleep after the real send gives any stray sending
    // thread time to show up before the count is checked.
    receiver.onReceive(app, new Intent("com.talvenor.time4work.event.TASK_STARTED").putExtra("taskId", 9999));
    receiver.onReceive(app, new Intent("com.talvenor.time4work.event.TASK_STARTED").putExtra("taskId", longName.id));
    assertEquals("the nearby watch", "near", sent(1).get(0).getNodeId());
    Thread.sleep(100);
    assertEquals("unknown task: nothing sent", 1, MessageApi.getSentMessages().size());
  }
}
