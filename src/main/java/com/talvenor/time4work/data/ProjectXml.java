/*
 * Moves a project and its tasks between the app's database and an XML project file. Import reads a
 * parsed Project element in three passes: assignments give each task UID a resource UID, tasks are
 * inserted or updated by their file UID, and predecessor links are held until every task is stored
 * and then saved with stored ids. A summary task records its stored id under its outline number,
 * so a child finds its parent only if that summary task was imported earlier in the file. Export
 * numbers every task that has a start date, writes the task tree recursively with predecessor
 * links, collects resource names on the way, and then writes Resources and Assignments from that
 * collection. Both directions share Program.database and the four link type constants.
 */
package com.talvenor.time4work.data;

import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.talvenor.android.db.DatabaseAdapter;
import com.talvenor.android.util.AppUtils;
import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.model.Task;
import com.talvenor.time4work.model.Project;
import com.talvenor.time4work.ui.Program;
import com.talvenor.time4work.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static methods and constants, so each import or export works from the database and
 * its arguments alone.
 */
public final class ProjectXml {

    // Import ///////////////////////////////////////////////////////////////////////////////////////

    public static int importProject(final Element projectEl, int projectId, final String resourceName,
            boolean skipSummaryTasks, boolean autoSchedule, boolean billable, boolean useDuration,
            int minIdForImport) {
        // projectIds maps a summary task's outline number to its stored id; taskLinks collects
        // links by file UID until all tasks are stored.
        Map<String,Integer> projectIds = new HashMap<String,Integer>();
        Map<String,List<Dependency>> taskLinks = new HashMap<String,List<Dependency>>();
        // Maps task UID to resource UID; a task with several qualifying assignments keeps only the
        // last one in file order.
        Map<Integer,Integer> taskResources = new HashMap<Integer,Integer>();

        // 0. create new control project if not selected
        if (projectId == 0) {
            // The Title text is preferred, and Name is used when Title is missing or empty.
            String title = getElementText(projectEl, "Title");
            if (AppUtils.isEmpty(title))
                title = getElementText(projectEl, "Name");
            Project proj = new Project();
            proj.client = "Undefined";
            proj.name = title;
            // proj.id is read back after the insert and becomes the project of every task stored
            // below.
            Program.database.insertProject(proj);
            projectId = proj.id;
        }

        // 1 get resource assignments from work elements
        Element assignmentsEl = (Element)projectEl.getElementsByTagName("Assignments").item(0);
        NodeList assignmentsL = assignmentsEl.getElementsByTagName("Assignment");
        for (int i = 0; i < assignmentsL.getLength(); ++i) {
            Element assignmentEl = (Element)assignmentsL.item(i);
            int uid = Integer.parseInt(getElementText(assignmentEl, "TaskUID"));
            int resUid = Integer.parseInt(getElementText(assignmentEl, "ResourceUID"));
            // Only positive resource UIDs are kept, so an assignment with UID 0 leaves the task
            // with no resource.
            if (resUid > 0)
                taskResources.put(uid, resUid);
        }

        // 2. import tasks
        int countTasks = 0;
        Element tasksEl = (Element)projectEl.getElementsByTagName("Tasks").item(0);
        NodeList tasksL = tasksEl.getElementsByTagName("Task");
        // getElementsByTagName returns matches in document order, which the parent lookup through
        // projectIds depends on.
        for (int i = 0; i < tasksL.getLength(); ++i) {
            Element task = (Element)tasksL.item(i);
            
            // check if is summary or leaf
            String summary = getElementText(task, "Summary");
            // With skipSummaryTasks, summary tasks are not imported, so their children get no parent
            // link.
            if ("1".equals(summary) && skipSummaryTasks == true)
                continue; // skip summary tasks when asked to
 
            // check if already imported
            String sid = getElementText(task, "ID");
            // A task with no ID element is never skipped here; with minIdForImport 10, a task with
            // ID 7 is skipped and one with ID 10 is imported.
            if (sid != null && AppUtils.parseInt(sid) < minIdForImport)
                continue; // skip older tasks if any

            String uid = getElementText(task, "UID");
            int taskUid = Integer.parseInt(uid);

            // get resource name 
            String tresourceName = null;
            if (taskResources.containsKey(taskUid)) {
                int resUid = taskResources.get(taskUid);
                tresourceName = getResourceName(projectEl, resUid);
            }
            // check resource name
            if (AppUtils.isEmpty(resourceName) || resourceName.equals(tresourceName)) {
                // sid is reused from here on to hold the Milestone flag, which the milestone and
                // billable steps below test.
                sid = getElementText(task, "Milestone");
               
                String outlineNumber = getElementText(task, "OutlineNumber");
                String parentOutlineNumber = null;
                // The parent is the outline number without its last part: "1.2.3" gives "1.2", and
                // a top-level "1" has no parent.
                if (outlineNumber.contains("."))
                    parentOutlineNumber = outlineNumber.substring(0, outlineNumber.lastIndexOf("."));

                NodeList predecessorLinks = task.getElementsByTagName("PredecessorLink");
                if (predecessorLinks != null && predecessorLinks.getLength() > 0) {
                    List<Dependency> links = new ArrayList<Dependency>(predecessorLinks.getLength());
                    for (int l = 0; l < predecessorLinks.getLength(); ++l) {
                        Element predecessorLink = (Element)predecessorLinks.item(l);
                        String predFuid = getElementText(predecessorLink, "PredecessorUID");
                        String predType = getElementText(predecessorLink, "Type");
                        // Type codes 0, 2 and 3 map to FF, SF and SS; 1, a missing Type or any
                        // other code becomes FS.
                        int iLinkType = "0".equals(predType) ? LINK_FF
                                      : "2".equals(predType) ? LINK_SF
                                      : "3".equals(predType) ? LINK_SS
                                      : LINK_FS;
                        // The Dependency temporarily holds the predecessor's file UID as its
                        // target; the link pass at the end swaps it for a stored id.
                        Dependency link = new Dependency(Integer.parseInt(predFuid), iLinkType);
                        links.add(link);
                    }
                    // Links are keyed by the task's UID string, the same value stored as
                    // externalId, so the task can be found again after the loop.
                    taskLinks.put(uid, links);
                }

                String name = getElementText(task, "Name");
                String start = getElementText(task, "Start");
                String finish = getElementText(task, "Finish");
                
                // useDuration prefers Duration over Work; whichever is missing falls back to the
                // other.
                String duration = useDuration
                                ? getElementText(task, "Duration") : getElementText(task, "Work");
                if (duration == null)
                    duration = useDuration
                             ? getElementText(task, "Work") : getElementText(task, "Duration");
                String sprogress = getElementText(task, "PercentComplete");
                String notes = getElementText(task, "Notes");
                
                // update or create a new job
                Task job = Program.database.getTaskByExternalId(uid, projectId);
                if (job == null)
                    job = new Task();
                
                job.externalId = uid;
                job.projectId = projectId;
                job.name = name;
                // parseDate returns null for text it cannot read, so a bad date clears the field
                // rather than stopping the import.
                job.startDate = !AppUtils.isEmpty(start) ? parseDate(start) : null;
                job.finishDate =  !AppUtils.isEmpty(finish) ? parseDate(finish) : null;
                
                // duration of form 'PT20H20M0S'
                job.estimatedTime = !AppUtils.isEmpty(duration)
                          ? Integer.parseInt(duration.substring(duration.indexOf("T") + 1,
                                  duration.indexOf("H"))) * 60 +
                            Integer.parseInt(duration.substring(duration.indexOf("H") + 1,
                                    duration.indexOf("M")))
                          : 0;
                // The estimate set above is in minutes from the hours and minutes parts:
                // "PT20H20M0S" gives 20 * 60 + 20 = 1220, and seconds are ignored.
                job.progress = AppUtils.parseInt(sprogress);
                job.notes = AppUtils.isEmpty(notes) ? null : notes;
                job.milestone = "1".equals(sid);
                // The resource is stored only when it differs from the filter name: with filter
                // "X" a task of resource "X" gets null, and with an empty filter the task's own
                // resource is kept.
                job.resource = !TextUtils.equals(tresourceName, resourceName) ? tresourceName : null;
                // A milestone's billable flag is left as it was on an updated task, or as a new
                // Task starts.
                if ("1".equals(sid) == false)
                    job.billable = billable;
                job.autoScheduled = autoSchedule;
                // A parent is found only if its summary task was imported earlier in this call;
                // with skipSummaryTasks none are, and no task gets a parent here.
                if (parentOutlineNumber != null
                    && projectIds.containsKey(parentOutlineNumber)) {
                    job.parentId = projectIds.get(parentOutlineNumber);
                }

                // An id of 0 means the job is not stored yet; a job found by uid is updated in
                // place.
                if (job.id == 0)
                    Program.database.insertTask(job);
                else
                    Program.database.updateTask(job);
                
                if ("1".equals(summary)) {
                    // Keyed by outline number so children can find this job's stored id through
                    // their parent prefix.
                    projectIds.put(outlineNumber, job.id);
                }
                // Counts every task stored or updated in this call, summary tasks included.
                countTasks++;
            }
        }
        Program.database.updateParentFlags(projectId);
        
        // import links
        for (String uid : taskLinks.keySet()) {
            // Each key was added only for a task stored in the loop above, so the lookup finds
            // that task.
            Task job = Program.database.getTaskByExternalId(uid, projectId);
            List<Dependency> links = taskLinks.get(uid);
            for (Dependency link : links) {
                // Until here link.target holds the file's PredecessorUID; it is swapped for the
                // stored job's id, and links to tasks that were not imported are dropped.
                Task pred = Program.database.getTaskByExternalId("" + link.target, projectId);
                if (pred != null) {
                    link.source = job.id;
                    link.target = pred.id;
                    Program.database.saveDependency(link);
                }
            }
        }
        
        // The count covers tasks only; saved dependencies are not included.
        return countTasks;
    }
    
    /**
     * Link types as the database stores them; import maps the file's Type 0, 1, 2, 3 to FF, FS,
     * SF, SS, and writeTask maps them back the same way, so a round trip keeps each type.
     */
    private static final int LINK_FF = 3;
    private static final int LINK_FS = 1;
    private static final int LINK_SS = 2;
    private static final int LINK_SF = 4;
    
    /**
     * Searches all descendants, not only direct children, and returns the first match in document
     * order, or null when there is none.
     */
    private static String getElementText(final Element element, final String name) {
        NodeList els = element.getElementsByTagName(name);
        if (els != null && els.getLength() > 0) {
            return els.item(0).getTextContent();
        }
        return null;
    }
    
    /**
     * Tries the file's date-time pattern first, then the default locale's date format; when both
     * fail it logs the value and returns null.
     */
    private static Date parseDate(final String value) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            date = df.parse(value);
        } catch (ParseException dex) {
            try {
                date = DateFormat.getDateInstance().parse(value);
            } catch (Exception ex) {
                Log.e("Time4Work", "Error parsing date: " + value);
            }
        }
        return date;
    }
    
    // looks up a resource name by its UID
    private static String getResourceName(Element taskElement, int taskUid) {
        // The path starts at the document root, so the element passed in serves only as context;
        // the value passed in is the resource UID from an assignment, and null comes back when no
        // Resource has that UID.
        String expression = String.format("//Project/Resources/Resource[UID=%d]/Name/text()",
                taskUid);
        try {
            XPathFactory xfactory = XPathFactory.newInstance();
            XPath xpath = xfactory.newXPath();
            XPathExpression xPathExpr = xpath.compile(expression);
            // A new XPath is compiled on every call, which import does once for each task that has
            // an assignment.
            Object result = xPathExpr.evaluate(taskElement, XPathConstants.NODESET);
            NodeList nodes = (NodeList)result;
            if (nodes.getLength() > 0) {
                return nodes.item(0).getNodeValue();
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Export ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Export control only - XML resources, tasks and predecessors links.
     * 
     * @return String path to the exported file
     */
    public static String exportProject(int projectId, int minutesToRound) {
        // One formatter is created here and passed to every writeTask call, so all dates in the
        // file share one pattern.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        String path = null;

        // 0. get project
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            // Returns null when storage cannot be written, the same result as a failed write.
            if (sdCard.canWrite() == false)
                return null;
            
            Project project = Program.database.getProject(projectId);
            // map task id to uid
            Map<Integer, Integer> uids = new HashMap<Integer, Integer>();
            // LinkedHashMap keeps resources in first-seen order; the Resources and Assignments
            // loops both walk that order from 1, so each ResourceUID matches the UID written in
            // Resources.
            Map<String, List<Integer>> resourceUids = new LinkedHashMap<String, List<Integer>>();
            int uid = 0;

            // 1. number every task that has a start date with a sequential uid
            Cursor childs = Program.database.queryTaskDetails(new Date(), projectId, 0, null,
                    false, false, false, false, false, 0, 999, minutesToRound);
            // First pass: tasks with a start date get uids 1, 2, 3 in cursor order; predecessor
            // links and assignments use these numbers, not database ids.
            while (childs.moveToNext()) {
                Date start = DatabaseAdapter.getDateColumn(childs, "start_date");

                if (start != null) {
                    int id = DatabaseAdapter.getIntColumn(childs, "_id");
                    uids.put(id, ++uid);
                }
            }
            childs.close();
            
            // The file name is fixed, so each export replaces the previous file at the storage
            // root.
            path = sdCard + "/time4work.xml";
            FileWriter backupfile = new FileWriter(path);
            BufferedWriter bufferedbackupfile = new BufferedWriter(backupfile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bufferedbackupfile);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag("", "Project");
            serializer.attribute(null, "xmlns", "http://schemas.microsoft.com/project");

            writeElement(serializer, "Name", project.name);
            writeElement(serializer, "Title", project.name);

            serializer.startTag("", "Tasks");
            // 3. write tasks
            Cursor tasks = Program.database.queryTaskDetails(new Date(), projectId, -1, null,
                    false, false, false, false, false, 0, 2, minutesToRound);
            // Each top-level row starts a recursive walk through its children; the null outline
            // number marks it as top level.
            while (tasks.moveToNext()) {
                writeTask(serializer, tasks, projectId, uids, resourceUids, 
                        null, 0, minutesToRound, df);
            }
            serializer.endTag("", "Tasks");

            // 4. write resources
            serializer.startTag("", "Resources");
            // uid is reused as the resource counter and restarts at 1.
            uid = 1;
            for (String resource : resourceUids.keySet()) {
                // write resource
                serializer.startTag("", "Resource");
                writeElement(serializer, "UID", String.valueOf(uid));
                writeElement(serializer, "ID", "" + uid);
                writeElement(serializer, "Name", resource);
                writeElement(serializer, "Type", "1");
                serializer.endTag("", "Resource");
                uid++;
            }
            serializer.endTag("", "Resources");

            // 5. write assignments
            serializer.startTag("", "Assignments");
            // Restarting at 1 and walking the same key order gives each resource the UID it got in
            // Resources.
            uid = 1;
            for (String resource : resourceUids.keySet()) {
                List<Integer> lines = resourceUids.get(resource);
                // Each entry is a task uid collected by writeTask, so TaskUID matches the Task's
                // UID.
                for (int line : lines) {
                    // write assignment
                    serializer.startTag("", "Assignment");
                    writeElement(serializer, "TaskUID", String.valueOf(line));
                    writeElement(serializer, "ResourceUID", "" + uid);
                    writeElement(serializer, "Units", "1");
                    serializer.endTag("", "Assignment");
                }
                uid++;
            }
            serializer.endTag("", "Assignments");

            serializer.endTag("", "Project");
            serializer.endDocument();

            // The task cursor is closed only after the whole document, nested child queries
            // included, has been written.
            tasks.close(); // as last as possible
            bufferedbackupfile.close();
        } catch (IOException ex) {
            Log.e("Time4Work", "Could not write file " + ex.getMessage());
            // path is reset so the caller gets null whenever writing fails part way.
            path = null;
        }
        return path;
    }

    private static void writeTask(XmlSerializer serializer, Cursor task,
            int projectId, Map<Integer, Integer> uids, Map<String, List<Integer>> resourceUids,
            String outlineNumber, int subTaskUid, int minutesToRound, DateFormat df)
                    throws IOException {

        int updId = DatabaseAdapter.getIntColumn(task, "_id");
        String name = DatabaseAdapter.getStringColumn(task, "name");
        Date startDate = DatabaseAdapter.getDateColumn(task, "start_date");
        Date finishDate = DatabaseAdapter.getDateColumn(task, "finish_date");
        Date actualStart = DatabaseAdapter.getDateColumn(task, "first_date");
        Date actualFinish = DatabaseAdapter.getDateColumn(task, "last_date");
        int estimatedTime = DatabaseAdapter.getIntColumn(task, "estimated_time");
        boolean billable = DatabaseAdapter.getBooleanColumn(task, "billable");
        int totalAmount = DatabaseAdapter.getIntColumn(task, "total_time");
        // Recorded time is rounded up to minutesToRound before it feeds the actual cost.
        totalAmount = TimeUtils.roundUpToMinutes(totalAmount, minutesToRound);

        int progress = DatabaseAdapter.getIntColumn(task, "progress");
        float rate = DatabaseAdapter.getFloatColumn(task, "rate");
        String notes = DatabaseAdapter.getStringColumn(task, "notes");
        boolean milestone = DatabaseAdapter.getBooleanColumn(task, "milestone");
        boolean subproject = DatabaseAdapter.getBooleanColumn(task, "parent");
        String resource = DatabaseAdapter.getStringColumn(task, "resource");
        
        // A task without a start date got no uid in the first pass; returning here also skips all
        // of its children, because the child query comes later.
        if (startDate == null)
            return;

        // Minutes times an hourly rate: 90 estimated minutes at rate 20 give 1.5 * 20 = 30.0.
        float estimatedCost = (estimatedTime / 60f) * rate;
        float actualCost = (totalAmount / 60f) * rate;

        // The start date is non-null here, the same test that gave the task a uid in the first
        // pass.
        int updTaskId = uids.get(updId);

        // Only leaf tasks that are not milestones and have a resource are grouped, so summary
        // tasks and milestones get no Assignment.
        if (!subproject && !milestone && !AppUtils.isEmpty(resource)) {
            // group the uids of leaf tasks by resource name
            List<Integer> nrows = resourceUids.get(resource);
            if (nrows != null) {
                nrows.add(updTaskId);
            } else {
                nrows = new ArrayList<Integer>();
                nrows.add(updTaskId);
                resourceUids.put(resource, nrows);
            }
        }

        // child outline numbers extend the parent's
        if (outlineNumber != null)
            outlineNumber = outlineNumber + "." + subTaskUid; // uid
        else
            outlineNumber = String.valueOf(updTaskId);

        // outline level is the number of dots plus one
        String taskOutlineLevel = Integer
                .toString(outlineNumber.length()
                        - outlineNumber.replace(".", "").length() + 1);

        // A top-level task's outline number is its own uid, while a child adds its 1-based
        // position among its siblings: the second child of uid 5 is "5.2", whose one dot gives
        // level 2.
        serializer.startTag("", "Task");
        writeElement(serializer, "UID", String.valueOf(updTaskId));
        // ID repeats the sequential UID.
        String idTask = String.valueOf(updTaskId);
        writeElement(serializer, "ID", idTask);
        writeElement(serializer, "Name", name);
        // CreateDate is the time of export, not of the task.
        writeElement(serializer, "CreateDate", df.format(System.currentTimeMillis()));
        writeElement(serializer, "OutlineNumber", outlineNumber);
        writeElement(serializer, "OutlineLevel", taskOutlineLevel);
        if (startDate != null)
            writeElement(serializer, "Start", df.format(startDate));
        if (finishDate != null)
            writeElement(serializer, "Finish", df.format(finishDate));
        writeElement(serializer, "DurationFormat", "39");
        writeElement(serializer, "Estimated", "1");
        if (milestone)
            writeElement(serializer, "Milestone", "1");
        writeElement(serializer, "Summary", subproject ? "1" : "0");
        if (actualStart != null)
            writeElement(serializer, "ActualStart", df.format(actualStart));
        if (actualFinish != null)
            writeElement(serializer, "ActualFinish", df.format(actualFinish));
        // Work uses the form import reads: 135 minutes give 2 hours and 15 minutes, "PT2H15M0S",
        // which imports back as 135.
        if (estimatedTime > 0) {
            int hours = (int)(estimatedTime / 60.0f);
            int minutes = estimatedTime % 60;
            String sduration = String.format("PT%dH%dM0S", hours, minutes);
            writeElement(serializer, "Work", sduration);
        }
        // Costs are written only for billable tasks and only when positive, so a zero rate writes
        // neither.
        if (billable && estimatedCost > 0)
            writeElement(serializer, "Cost", String.valueOf(estimatedCost));
        if (billable && actualCost > 0)
            writeElement(serializer, "ActualCost", String.valueOf(actualCost));
        writeElement(serializer, "PercentComplete", String.valueOf(progress));
        if (!AppUtils.isEmpty(notes))
            writeElement(serializer, "Notes", notes);

        // add dependencies
        Cursor links = Program.database.queryDependencies(updId, 0);
        while (links.moveToNext()) {
            int targetId = DatabaseAdapter.getIntColumn(links, "depend_id");
            int type = DatabaseAdapter.getIntColumn(links, "type");
            // A task with no start date is not exported, and neither is a link to it.
            if (!uids.containsKey(targetId))
                continue;
            // uid of target
            serializer.startTag("", "PredecessorLink");
            writeElement(serializer, "PredecessorUID", "" + uids.get(targetId));
            String spredtype = null;
            // The same table as import, reversed, so a round trip keeps each link type.
            switch (type) {
            case LINK_FF:
                spredtype = "0";
                break;
            case LINK_FS:
                spredtype = "1";
                break;
            case LINK_SF:
                spredtype = "2";
                break;
            case LINK_SS:
                spredtype = "3";
                break;
            }
            writeElement(serializer, "Type", spredtype);
            serializer.endTag("", "PredecessorLink");
        }
        links.close();

        // The Task element closes before its children are written, so child tasks are siblings in
        // the file and the tree shows only through OutlineNumber and OutlineLevel.
        serializer.endTag("", "Task");

        // write child tasks recursively
        Cursor childs = Program.database.queryTaskDetails(new Date(), projectId, updId, null,
                false, false, false, false, false, 0, 2, minutesToRound);
        // This counter numbers child positions for outline numbers and is separate from the task
        // uids.
        int uid = 1;

        while (childs.moveToNext()) {
            writeTask(serializer, childs, projectId, uids, resourceUids,
                    outlineNumber, uid, minutesToRound, df);
            // The position advances even for a child skipped for lacking a start date, so outline
            // numbers can have gaps such as "5.1" missing before "5.2".
            uid++;
        }
        childs.close();
    }

    /**
     * Writes one element with the given text in the empty namespace.
     */
    private static void writeElement(XmlSerializer serializer, String name, String text)
            throws IOException {
        serializer.startTag("", name).text(text).endTag("", name);
    }
}
