package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend, which can't be had here: a small working server on this machine
 * that keeps users, lists, tasks and comments in memory and serves the paths of ApiUtils under
 * /rest/index.php/, with the JSON keys of the app's models. A refused request is answered with its
 * HTTP code and {"statusMessage": "..."}; an id that it does not hold, with 404.
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendStandIn -Dexec.args=8080
 */
public class BackendStandIn {
    public static final String BASE_PATH = "/rest/index.php/";

    private static class User {
        int id;
        String deviceId, device, token, mobile, name;
    }

    private static class TaskList {
        int id, owner;
        String name;
        Set<Integer> sharedWith = new LinkedHashSet<>();
    }

    private static class Task {
        int id, listId, userId, status;
        Integer copyOf;
        String name, notes, dueDate, created;
    }

    private static class Comment {
        int taskId, userId;
        String text;
    }

    /** A refused request: its HTTP code and message. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, TaskList> lists = new LinkedHashMap<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private int nextId = 1;
    private int requestCount;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStandIn backend = new BackendStandIn().start(port);
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public BackendStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that ApiClient's setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    /** How many requests it has answered. */
    public synchronized int requestCount() {
        return requestCount;
    }

    /** The messaging token kept for the user of this device, or null. */
    public synchronized String tokenOf(String deviceId) {
        User user = userByDevice(deviceId);
        return user == null ? null : user.token;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
        }
        int code = 200;
        Object answer;
        try {
            answer = answer(path, query, body);
        } catch (Refused refused) {
            code = refused.code;
            answer = message(refused.getMessage());
        } catch (RuntimeException badRequest) {
            code = 400;
            answer = message("Bad request: " + badRequest);
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> query, JsonObject body) throws Refused {
        switch (path) {
            case "registerDevices": return registerDevice(body.get("ios_device_id").getAsString(), body.get("device").getAsString());
            case "RestController/updateDeviceToken":
                user(body.get("user_id").getAsInt()).token = body.get("device_id").getAsString();
                return message("Token updated");
            case "registerMobileNoFromId": return registerMobile(body);
            case "addList": return listJson(addList(user(body.get("userId").getAsInt()).id, body.get("listName").getAsString()));
            case "getList": return getLists(user(Integer.parseInt(query.get("user_id"))));
            case "deleteList": return deleteList(list(Integer.parseInt(query.get("list_id"))), Integer.parseInt(query.get("user_id")));
            case "shareList": return shareList(body);
            case "addTask": return taskJson(addTask(body));
            case "getTaskList": return getTasks(list(Integer.parseInt(query.get("list_id"))));
            case "taskStatus": return flipStatus(task(Integer.parseInt(query.get("task_id"))));
            case "deleteTask": return deleteTask(task(Integer.parseInt(query.get("task_id"))));
            case "copyTask": return copyTask(task(body.get("taskId").getAsInt()), list(body.get("listId").getAsInt()));
            case "getComments": return getComments(task(Integer.parseInt(query.get("task_id"))));
            case "insertComments": return insertComment(body);
            case "updateComment":
                task(body.get("taskId").getAsInt()).notes = body.get("comments").getAsString();
                return message("Notes updated");
            case "updateDueDate":
                task(body.get("taskId").getAsInt()).dueDate = body.get("dueDate").getAsString();
                return message("Due date updated");
            default: throw new Refused(404, "No such path: " + path);
        }
    }

    private JsonObject registerDevice(String deviceId, String device) {
        User known = userByDevice(deviceId);
        if (known != null) return userJson(known);
        User user = new User();
        user.id = nextId++;
        user.deviceId = deviceId;
        user.device = device;
        users.put(user.id, user);
        addList(user.id, "Today's List");
        addList(user.id, "To-do");
        return userJson(user);
    }

    private JsonObject registerMobile(JsonObject body) throws Refused {
        User user = user(body.get("user_id").getAsInt());
        String mobile = body.get("mobile_no").getAsString();
        User holder = userByMobile(mobile);
        if (holder != null && holder != user) {
            throw new Refused(400, "This mobile number is already registered by another user");
        }
        user.mobile = mobile;
        user.name = body.get("user_name").getAsString();
        return userJson(user);
    }

    private TaskList addList(int owner, String name) {
        TaskList list = new TaskList();
        list.id = nextId++;
        list.owner = owner;
        list.name = name;
        lists.put(list.id, list);
        return list;
    }

    /** The user's own lists in the order they were made ("Today's List" and "To-do" first), then the lists shared with the user. */
    private List<JsonObject> getLists(User user) {
        List<JsonObject> own = new ArrayList<>();
        List<JsonObject> shared = new ArrayList<>();
        for (TaskList list : lists.values()) {
            if (list.owner == user.id) own.add(listJson(list));
            else if (list.sharedWith.contains(user.id)) shared.add(listJson(list));
        }
        own.addAll(shared);
        return own;
    }

    private JsonObject deleteList(TaskList list, int userId) throws Refused {
        if (list.owner != userId) throw new Refused(401, "Only the owner of " + list.name + " can delete it");
        lists.remove(list.id);
        tasks.values().removeIf(task -> task.listId == list.id);
        return message("List deleted");
    }

    private JsonObject shareList(JsonObject body) throws Refused {
        User user = user(body.get("userId").getAsInt());
        TaskList list = list(body.get("listId").getAsInt());
        User friend = userByMobile(body.get("mobile_no").getAsString());
        if (friend == null) throw new Refused(400, "No user is registered with this mobile number");
        if (friend != user) list.sharedWith.add(friend.id);
        return message("List shared");
    }

    private Task addTask(JsonObject body) throws Refused {
        TaskList list = list(body.get("listId").getAsInt());
        Task task = new Task();
        task.id = nextId++;
        task.listId = list.id;
        task.userId = user(body.get("userId").getAsInt()).id;
        task.name = body.get("taskName").getAsString();
        task.notes = body.get("comments").getAsString();
        task.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        tasks.put(task.id, task);
        return task;
    }

    private List<JsonObject> getTasks(TaskList list) {
        List<JsonObject> found = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.listId == list.id) found.add(taskJson(task));
        }
        return found;
    }

    private JsonObject flipStatus(Task task) {
        task.status = task.status == 0 ? 1 : 0;
        return taskJson(task);
    }

    private JsonObject deleteTask(Task task) {
        tasks.remove(task.id);
        comments.removeIf(comment -> comment.taskId == task.id);
        return message("Task deleted");
    }

    private JsonObject copyTask(Task task, TaskList list) throws Refused {
        int original = task.copyOf != null ? task.copyOf : task.id;
        for (Task other : tasks.values()) {
            if (other.listId == list.id && (other.id == original || Integer.valueOf(original).equals(other.copyOf))) {
                throw new Refused(406, "This task is already in " + list.name);
            }
        }
        Task copy = new Task();
        copy.id = nextId++;
        copy.listId = list.id;
        copy.userId = task.userId;
        copy.status = task.status;
        copy.copyOf = original;
        copy.name = task.name;
        copy.notes = task.notes;
        copy.dueDate = task.dueDate;
        copy.created = task.created;
        tasks.put(copy.id, copy);
        return taskJson(copy);
    }

    private List<JsonObject> getComments(Task task) {
        List<JsonObject> found = new ArrayList<>();
        for (Comment comment : comments) {
            if (comment.taskId != task.id) continue;
            User writer = users.get(comment.userId);
            JsonObject json = new JsonObject();
            json.addProperty("taskId", comment.taskId);
            json.addProperty("userId", String.valueOf(comment.userId));
            json.addProperty("userName", writer.name != null ? writer.name : "User " + writer.id);
            json.addProperty("comments", comment.text);
            found.add(json);
        }
        return found;
    }

    private JsonObject insertComment(JsonObject body) throws Refused {
        Comment comment = new Comment();
        comment.userId = user(body.get("userId").getAsInt()).id;
        comment.taskId = task(body.get("taskId").getAsInt()).id;
        comment.text = body.get("comments").getAsString();
        comments.add(comment);
        return message("Comment added");
    }

    private User user(int id) throws Refused {
        User user = users.get(id);
        if (user == null) throw new Refused(404, "No user " + id);
        return user;
    }

    private TaskList list(int id) throws Refused {
        TaskList list = lists.get(id);
        if (list == null) throw new Refused(404, "No list " + id);
        return list;
    }

    private Task task(int id) throws Refused {
        Task task = tasks.get(id);
        if (task == null) throw new Refused(404, "No task " + id);
        return task;
    }

    private User userByDevice(String deviceId) {
        for (User user : users.values()) {
            if (deviceId.equals(user.deviceId)) return user;
        }
        return null;
    }

    private User userByMobile(String mobile) {
        for (User user : users.values()) {
            if (mobile.equals(user.mobile)) return user;
        }
        return null;
    }

    private int taskCount(TaskList list) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.listId == list.id) count++;
        }
        return count;
    }

    private JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(user.id));
        json.addProperty("ios_device_id", user.deviceId);
        json.addProperty("device", user.device);
        json.addProperty("mobile_no", user.mobile);
        json.addProperty("user_name", user.name);
        return json;
    }

    private JsonObject listJson(TaskList list) {
        JsonObject json = new JsonObject();
        json.addProperty("listId", list.id);
        json.addProperty("listName", list.name);
        json.addProperty("userId", list.owner);
        json.addProperty("count", taskCount(list));
        return json;
    }

    private JsonObject taskJson(Task task) {
        JsonObject json = new JsonObject();
        json.addProperty("taskId", task.id);
        json.addProperty("taskName", task.name);
        json.addProperty("comments", task.notes);
        json.addProperty("listId", String.valueOf(task.listId));
        json.addProperty("userId", String.valueOf(task.userId));
        json.addProperty("status", task.status);
        json.addProperty("dueDate", task.dueDate);
        json.addProperty("createdDate", task.created);
        return json;
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("statusMessage", text);
        return json;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
