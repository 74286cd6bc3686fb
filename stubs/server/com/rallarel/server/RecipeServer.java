/*
 * Replacement for the app's server (https://www.recipes.example/api/app/), which can't be had.
 * A small working server for exactly the calls of com.rallarel.android.models.api.SPIApi: each is a
 * form-encoded POST to /api/app/<method>, uploadImage is multipart. It runs on 127.0.0.1 at a free
 * port, keeps everything in memory and starts from the data in stubs/server/seed.json (read from
 * the working directory, the project root). Images (generated placeholders and uploads) are served
 * from /img/<name>; anything from '@' on (the size suffix the app appends) is ignored.
 * Auth: the userId and password (md5 hex of the plain password) headers; otherwise a guest.
 *
 * Use: String base = RecipeServer.start(); System.setProperty("rallarel.api", base); ...
 */
package com.rallarel.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class RecipeServer {

    public static final String SEED = "stubs/server/seed.json";
    private static RecipeServer running;

    /** Starts the server (once; later calls return the same one) and returns its API base URL. */
    public static synchronized String start() throws IOException {
        if (running == null)
            running = new RecipeServer(new File(SEED));
        return running.base + "/api/app/";
    }

    /** Stops the server started by start(); the next start() begins again from the seed. */
    public static synchronized void stop() {
        if (running != null)
            running.http.stop(0);
        running = null;
    }

    /** Runs the server until the process is ended; prints the API base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }

    // ---- the store ----

    static class User {
        long id, visited;
        String email = "", name = "", pwd = "", secret = "", image = "", signature = "", device = "", platform = "";
    }

    class Recipe {
        final long id = ++seq, owner;
        long views, order = id;
        boolean published;
        String name = "", description = "", cailiao = "", buzhou = "", tip = "", updated = now();
        List<String> images = new ArrayList<>();
        Map<String, Integer> ratings = new HashMap<>();

        Recipe(long owner) {
            this.owner = owner;
            recipes.put(id, this);
        }
    }

    class Question {
        final long id = ++seq, owner;
        long views;
        String title, content, time = now();
        Set<Long> followers = new HashSet<>();

        Question(long owner, String title, String content) {
            this.owner = owner;
            this.title = title;
            this.content = content;
            questions.put(id, this);
        }
    }

    class Answer {
        final long id = ++seq, qid, owner;
        String content, time = now();
        List<String> images = new ArrayList<>();
        Set<Long> likes = new HashSet<>();

        Answer(long qid, long owner, String content) {
            this.qid = qid;
            this.owner = owner;
            this.content = content;
            answers.put(id, this);
        }
    }

    /** A dated link from a user: a follow (to a user), a favourite (to a recipe), a note or a comment (text). */
    static class Link {
        long from, to;
        String text = "", time = now();

        Link(long from, long to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Recipe> recipes = new LinkedHashMap<>();
    private final Map<Long, Question> questions = new LinkedHashMap<>();
    private final Map<Long, Answer> answers = new LinkedHashMap<>();
    private final List<Link> follows = new ArrayList<>(), favs = new ArrayList<>(), notes = new ArrayList<>(),
            comments = new ArrayList<>(), notices = new ArrayList<>(), feedback = new ArrayList<>();
    private final Map<String, Integer> searches = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final User guest = new User();
    private long seq;

    private final HttpServer http;
    private final String base;
    private final Gson gson = new Gson();

    RecipeServer(File seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        guest.name = "游客";
        guest.image = placeholder(160, 160, 0xb0b0b0);
        if (seed.exists())
            load(JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), UTF_8)).getAsJsonObject());
        http.createContext("/api/app/", this::api);
        http.createContext("/img/", this::image);
        http.start();
    }

    // ---- HTTP ----

    private void api(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if (!type.startsWith("multipart/"))
                form(new String(body, UTF_8), p);
            String call = ex.getRequestURI().getPath().substring("/api/app/".length());
            reply = call.equals("uploadImage") ? upload(body, type) : call(call, p, caller(ex.getRequestHeaders()));
            if (reply == null) {
                status = 404;
                reply = fail("没有这个接口: " + call);
            }
        } catch (NotFound e) {
            status = 404;
            reply = fail(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = fail("服务器错误: " + e);
        }
        send(ex, status, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(UTF_8));
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length());
        byte[] data = images.get(name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
        if (data == null)
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        else
            send(ex, 200, data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private User caller(Headers h) {
        User u = users.get(num(h.getFirst("userId")));
        String password = h.getFirst("password");
        return u != null && !u.pwd.isEmpty() && u.pwd.equalsIgnoreCase(password) ? u : null;
    }

    static class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotFound(String msg) {
            super(msg);
        }
    }

    // ---- the calls (names as in SPIApi) ----

    private Map<String, Object> call(String call, Map<String, String> p, User me) {
        Map<String, Object> r = ok();
        switch (call) {
            case "registerDevice": {
                String device = str(p, "devicetoken");
                if (device.isEmpty())
                    return login("1", "无法识别设备", null);
                User u = find(users.values(), x -> x.device.equals(device));
                if (u == null) {
                    u = newUser("", "", "");
                    u.device = device;
                }
                return login("0", "", u);
            }
            case "login": {
                String account = str(p, "email");
                User u = find(users.values(), x -> x.device.isEmpty() && !account.isEmpty() && (account.equals(x.email) || account.equals(x.name)));
                if (u == null)
                    return login("1", "账号不存在", null);
                return u.pwd.equalsIgnoreCase(str(p, "password")) ? login("0", "", u) : login("1", "密码错误", null);
            }
            case "qqLogin":
                return platformLogin("qq", str(p, "openID"), "QQ用户");
            case "weixinLogin":
                return platformLogin("weixin", str(p, "openID"), "微信用户");
            case "weiboLogin":
                return platformLogin("weibo", str(p, "uid"), "微博用户");
            case "registerUser": {
                String email = str(p, "email"), name = str(p, "username"), password = str(p, "password");
                if (email.isEmpty() || name.isEmpty() || password.isEmpty())
                    return login("1", "输入不能为空", null);
                if (find(users.values(), x -> email.equals(x.email)) != null)
                    return login("1", "该邮箱已注册", null);
                return login("0", "", newUser(email, name, password));
            }
            case "getHomeData":
                r.put("banner", briefs(top(published(x -> !x.images.isEmpty()), hot()), 4));
                r.put("rallarel", briefs(published(x -> true), 8));
                r.put("hotshipu", briefs(top(published(x -> true), hot()), 8));
                return r;
            case "getFriendDynamics": {
                User viewer = me != null ? me : users.get(num(p, "uid"));
                r.put("shipu", briefs(page(published(x -> viewer != null && follows(viewer.id, x.owner)), p, r)));
                return r;
            }
            case "getLeaderboard": {
                User viewer = me != null ? me : users.get(num(p, "uid"));
                List<User> ranked = users.values().stream().filter(u -> u.device.isEmpty() && !published(x -> x.owner == u.id).isEmpty())
                        .sorted(Comparator.comparingLong((User u) -> -savedByOthers(u)).thenComparingLong(u -> -visits(u))).collect(Collectors.toList());
                r.put("list", page(ranked, p, r).stream().map(u -> user(u, viewer)).collect(Collectors.toList()));
                return r;
            }
            case "getLatestRecipes":
                r.put("list", briefs(page(published(x -> true), p, r)));
                return r;
            case "getHotRecipes":
                r.put("list", briefs(page(top(published(x -> true), hot()), p, r)));
                return r;
            case "searchRecipe": {
                String q = str(p, "q").toLowerCase();
                List<Recipe> found = searched(p, top(published(x -> has(q, x.name, x.cailiao, x.description, x.buzhou, x.tip)), hot()));
                r.put("list", briefs(page(found, p, r)));
                return r;
            }
            case "searchQuestion": {
                String q = str(p, "q").toLowerCase();
                r.put("list", questionList(page(searched(p, top(questions.values(), x -> has(q, x.title, x.content), newestQ())), p, r)));
                return r;
            }
            case "getHotSearchWords": {
                List<Map.Entry<String, Integer>> words = new ArrayList<>(searches.entrySet());
                words.sort((a, b) -> b.getValue() - a.getValue());
                r.put("words", words.stream().limit(6).map(Map.Entry::getKey).collect(Collectors.joining(",")));
                return r;
            }
            case "getQuestionIndex":
                r.put("zeroQuestions", questionList(top(zeroQuestions(), 4)));
                r.put("hotQuestions", questionList(top(hotQuestions(), 4)));
                return r;
            case "getZeroQuestions":
                r.put("zeroQuestions", questionList(page(zeroQuestions(), p, r)));
                return r;
            case "getHotQuestions":
                r.put("hotQuestions", questionList(page(hotQuestions(), p, r)));
                return r;
            case "getRecipeDetail": {
                Recipe x = recipe(p, me);
                x.views++;
                r.put("shipu", recipe(x, false));
                r.put("leisi", briefs(similar(x), 6));
                return r;
            }
            case "ratingRecipe": {
                Recipe x = recipes.get(num(p, "shipuid"));
                long score = num(p, "score");
                if (x == null || !x.published)
                    return fail("菜谱不存在");
                if (score < 1 || score > 5)
                    return fail("评分无效");
                x.ratings.put(me != null ? "u" + me.id : "anonymous" + ++seq, (int) score);
                return r;
            }
            case "getQuestionDetail": {
                Question q = question(p);
                q.views++;
                r.put("question", question(q));
                r.put("answerList", answersOf(q).stream().map(this::answer).collect(Collectors.toList()));
                return r;
            }
            case "getAnswersOfQuestion": {
                Answer a = answers.get(num(p, "aid"));
                if (a == null)
                    throw new NotFound("回答不存在");
                r.put("question", question(questions.get(a.qid)));
                r.put("answer", answer(a));
                return r;
            }
            case "sendFeedback":
                if (str(p, "content").isEmpty())
                    return fail("内容不能为空");
                feedback.add(new Link(me != null ? me.id : 0, 0, str(p, "content")));
                return r;
            case "getUserInfo": {
                User u = users.get(owner(p, me));
                if (u == null)
                    throw new NotFound("用户不存在");
                if (me == null || me.id != u.id)
                    u.visited++;
                r.put("user", user(u, me));
                return r;
            }
            case "getMyRecipes":
                return owned(r, p, "list", published(x -> x.owner == owner(p, me)), this::brief);
            case "getMyFavs": {
                long uid = owner(p, me);
                List<Recipe> faved = new ArrayList<>();
                for (int i = favs.size() - 1; i >= 0; i--)
                    if (favs.get(i).from == uid && recipes.get(favs.get(i).to) != null)
                        faved.add(recipes.get(favs.get(i).to));
                return owned(r, p, "list", faved, this::brief);
            }
            case "getMyDraftbox": {
                long uid = owner(p, me);
                List<Recipe> drafts = me == null || me.id != uid ? new ArrayList<>()
                        : top(recipes.values(), x -> !x.published && x.owner == uid, newest());
                return owned(r, p, "list", drafts, x -> recipe(x, true));
            }
            case "getMyQuestions":
                return owned(r, p, "questions", top(questions.values(), x -> x.owner == owner(p, me), newestQ()), this::question);
            case "getMyAnswers": {
                long uid = owner(p, me);
                List<Answer> mine = top(answers.values(), x -> x.owner == uid, (a, b) -> Long.compare(b.id, a.id));
                return owned(r, p, "userAnswers", mine, a -> obj("question", question(questions.get(a.qid)), "answer", answer(a)));
            }
            case "getMessageList": {
                long type = num(p, "type");
                List<Object> fans = new ArrayList<>(), message = new ArrayList<>(), question = new ArrayList<>();
                if (me != null && type == 1)
                    for (Link f : page(reversed(follows, f -> f.to == me.id), p, r))
                        fans.add(obj("uid", f.from, "userId", f.from, "username", user(f.from).name, "userImage", user(f.from).image, "time", f.time));
                if (me != null && type == 2)
                    for (Link n : page(reversed(notes, n -> n.to == me.id), p, r))
                        message.add(obj("uid", n.from, "userId", n.from, "username", user(n.from).name, "userImage", user(n.from).image,
                                "content", n.text, "time", n.time, "comment", ""));
                if (me != null && type == 3) {
                    List<Question> answered = top(questions.values(), q -> q.owner == me.id && !answersOf(q).isEmpty(),
                            Comparator.comparingLong((Question q) -> -last(answersOf(q)).id));
                    question.addAll(questionList(page(answered, p, r)));
                }
                r.putAll(obj("fans", fans, "message", message, "question", question));
                return r;
            }
            case "getNotificationList": {
                List<Object> tips = new ArrayList<>();
                for (Link n : reversed(notices, n -> true))
                    tips.add(obj("content", n.text, "time", n.time, "userImage", "", "comment", ""));
                r.put("tips", tips);
                return r;
            }
            case "getCommentsOfAnswer": {
                List<Object> list = new ArrayList<>();
                for (Link c : comments)
                    if (c.to == num(p, "aid")) {
                        User u = user(c.from);
                        list.add(obj("comment", c.text, "content", c.text, "time", c.time, "userId", u.id, "uid", u.id,
                                "commentUserName", u.name, "commentUserImage", u.image, "username", u.name, "userImage", u.image));
                    }
                r.put("comments", list);
                return r;
            }
            case "postComment": {
                if (answers.get(num(p, "aid")) == null)
                    return fail("回答不存在");
                if (str(p, "answerComment").isEmpty())
                    return fail("评论不能为空");
                comments.add(new Link(me != null ? me.id : 0, num(p, "aid"), str(p, "answerComment")));
                return r;
            }
            case "zanAnswer": {
                User u = me != null ? me : users.get(num(p, "uid"));
                Answer a = answers.get(num(p, "aid"));
                if (u == null)
                    return fail("请先登录");
                if (a == null)
                    return fail("回答不存在");
                return a.likes.add(u.id) ? r : fail("已经赞过了");
            }
            default:
                return me == null && ACTIONS.contains(call) ? fail("请先登录") : action(call, p, me, r);
        }
    }

    /** Calls that need a signed-in user. */
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("updateProfile", "followUser", "sendNote", "followQuestion",
            "askQuestion", "favRecipe", "answerQuestion", "saveDraft", "deleteDraft", "createRecipe"));

    private Map<String, Object> action(String call, Map<String, String> p, User me, Map<String, Object> r) {
        switch (call) {
            case "updateProfile":
                if (p.containsKey("username"))
                    me.name = str(p, "username");
                if (p.containsKey("userimage"))
                    me.image = imageIn(str(p, "userimage"));
                if (p.containsKey("signature"))
                    me.signature = str(p, "signature");
                return r;
            case "followUser": {
                User u = users.get(num(p, "uid"));
                if (u == null)
                    return fail("用户不存在");
                if (u == me)
                    return fail("不能关注自己");
                if (follows(me.id, u.id))
                    return fail("已经关注过了");
                follows.add(new Link(me.id, u.id, ""));
                return r;
            }
            case "sendNote": {
                if (users.get(num(p, "senduid")) == null)
                    return fail("用户不存在");
                if (str(p, "content").isEmpty())
                    return fail("内容不能为空");
                notes.add(new Link(me.id, num(p, "senduid"), str(p, "content")));
                return r;
            }
            case "followQuestion": {
                Question q = questions.get(num(p, "qid"));
                if (q == null)
                    return fail("问题不存在");
                q.followers.add(me.id);
                return r;
            }
            case "askQuestion": {
                if (str(p, "title").isEmpty())
                    return fail("标题不能为空");
                new Question(me.id, str(p, "title"), str(p, "content"));
                return r;
            }
            case "favRecipe": {
                Recipe x = recipes.get(num(p, "shipuid"));
                if (x == null || !x.published)
                    return fail("菜谱不存在");
                if (find(favs, f -> f.from == me.id && f.to == x.id) != null)
                    return fail("已经收藏过了");
                favs.add(new Link(me.id, x.id, ""));
                return r;
            }
            case "answerQuestion": {
                Question q = questions.get(num(p, "qid"));
                if (q == null)
                    return fail("问题不存在");
                List<String> pictures = new ArrayList<>();
                for (int i = 1; i <= 4; i++)
                    if (!str(p, "image" + i).isEmpty())
                        pictures.add(imageIn(str(p, "image" + i)));
                if (str(p, "answer").isEmpty() && pictures.isEmpty())
                    return fail("回答不能为空");
                new Answer(q.id, me.id, str(p, "answer")).images.addAll(pictures);
                return r;
            }
            case "saveDraft":
            case "createRecipe": {
                Recipe x = recipes.get(num(p, "shipuid"));
                if (x != null && x.owner != me.id)
                    return fail("无权修改这个菜谱");
                if (call.equals("createRecipe") && str(p, "name").isEmpty())
                    return fail("菜谱名称不能为空");
                if (x == null)
                    x = new Recipe(me.id);
                fill(x, p);
                if (call.equals("createRecipe") && !x.published)
                    x.order = ++seq;
                x.published |= call.equals("createRecipe");
                r.put("shipuid", x.id);
                return r;
            }
            case "deleteDraft": {
                Recipe x = recipes.get(num(p, "shipuid"));
                if (x == null || x.published || x.owner != me.id)
                    return fail("草稿不存在");
                recipes.remove(x.id);
                return r;
            }
            default:
                return null;
        }
    }

    private Map<String, Object> upload(byte[] body, String type) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        byte[] sep = boundary.getBytes(ISO_8859_1), gap = "\r\n\r\n".getBytes(ISO_8859_1);
        byte[] file = null;
        for (int at = indexOf(body, sep, 0), next; at >= 0 && file == null; at = next) {
            next = indexOf(body, sep, at + sep.length);
            int data = indexOf(body, gap, at);
            if (next < 0 || data < 0 || data > next)
                break;
            if (new String(body, at, data - at, ISO_8859_1).contains("filename="))
                file = Arrays.copyOfRange(body, data + gap.length, next - 2);
        }
        if (file == null || file.length == 0)
            return fail("上传失败");
        Map<String, Object> r = ok();
        r.put("imgURL", store(file));
        return r;
    }

    // ---- helpers for the calls ----

    private Map<String, Object> platformLogin(String platform, String id, String prefix) {
        if (id.isEmpty())
            return login("1", "授权失败", null);
        User u = find(users.values(), x -> x.platform.equals(platform + ":" + id));
        if (u == null) {
            byte[] secret = new byte[12];
            new SecureRandom().nextBytes(secret);
            u = newUser("", "", hex(secret));
            u.name = prefix + u.id;
            u.secret = hex(secret);
            u.platform = platform + ":" + id;
        }
        Map<String, Object> r = login("0", "", u);
        r.put("password", u.secret);
        return r;
    }

    private Map<String, Object> login(String code, String wrong, User u) {
        Map<String, Object> r = obj("code", code, "wrong", wrong, "msg", code.equals("0") ? "success" : wrong);
        if (u != null)
            r.putAll(obj("uid", String.valueOf(u.id), "userName", u.name));
        return r;
    }

    /** password is the plain one ("" for device users, who never sign in); only its md5 is kept. */
    private User newUser(String email, String name, String password) {
        User u = new User();
        u.id = ++seq;
        u.email = email;
        u.name = name;
        u.pwd = password.isEmpty() ? "" : md5(password);
        u.image = placeholder(160, 160, 0x406080 + (int) (u.id * 0x2f3b17 & 0x7f7f7f));
        users.put(u.id, u);
        return u;
    }

    private Recipe recipe(Map<String, String> p, User me) {
        Recipe x = recipes.get(num(p, "shipuid"));
        if (x == null || !x.published && (me == null || me.id != x.owner))
            throw new NotFound("菜谱不存在");
        return x;
    }

    private Question question(Map<String, String> p) {
        Question q = questions.get(num(p, "qid"));
        if (q == null)
            throw new NotFound("问题不存在");
        return q;
    }

    private void fill(Recipe x, Map<String, String> p) {
        x.name = str(p, "name");
        x.description = str(p, "description");
        x.cailiao = str(p, "material");
        x.buzhou = str(p, "steps");
        x.tip = str(p, "tip");
        x.images.clear();
        for (int n = 1; n <= 50 && x.images.size() < 12; n++)
            if (!str(p, "step" + n + "_img").isEmpty())
                x.images.add(imageIn(str(p, "step" + n + "_img")));
        x.updated = now();
    }

    /** The app sends "/pictures" + url for step images; a leading "/pictures" before an absolute URL is dropped. */
    private static String imageIn(String url) {
        return url.startsWith("/pictures") && url.substring(9).startsWith("http") ? url.substring(9) : url;
    }

    /** Counts a search that found something (once, on its first page) towards the hot words. */
    private <T> List<T> searched(Map<String, String> p, List<T> found) {
        String q = str(p, "q").replace(",", " ").trim();
        if (!q.isEmpty() && !found.isEmpty() && num(p, "page") <= 1)
            searches.merge(q, 1, Integer::sum);
        return found;
    }

    private static boolean has(String q, String... fields) {
        for (String f : fields)
            if (f.toLowerCase().contains(q))
                return true;
        return false;
    }

    /** Other published recipes sharing words of the name or materials, or by the same cook; best first. */
    private List<Recipe> similar(Recipe x) {
        Set<String> words = new LinkedHashSet<>();
        for (String w : (x.name + " " + x.cailiao).split("[\\s\\p{Punct}，、。；：（）]+"))
            if (w.length() >= 2 && !Character.isDigit(w.charAt(0)))
                words.add(w.toLowerCase());
        Map<Recipe, Integer> score = new HashMap<>();
        for (Recipe o : published(o -> o != x)) {
            int s = o.owner == x.owner ? 1 : 0;
            for (String w : words)
                if (has(w, o.name, o.cailiao))
                    s += 2;
            if (s > 0)
                score.put(o, s);
        }
        return top(score.keySet(), o -> true, Comparator.comparingInt((Recipe o) -> -score.get(o)).thenComparing(hot()));
    }

    private List<Recipe> published(Predicate<Recipe> which) {
        return top(recipes.values(), x -> x.published && which.test(x), newest());
    }

    private List<Question> zeroQuestions() {
        return top(questions.values(), q -> answersOf(q).isEmpty(), newestQ());
    }

    private List<Question> hotQuestions() {
        return top(questions.values(), q -> !answersOf(q).isEmpty(),
                Comparator.comparingInt((Question q) -> -answersOf(q).size()).thenComparingLong(q -> -q.views).thenComparing(newestQ()));
    }

    private List<Answer> answersOf(Question q) {
        return top(answers.values(), a -> a.qid == q.id, Comparator.comparingLong(a -> a.id));
    }

    private boolean follows(long from, long to) {
        return find(follows, f -> f.from == from && f.to == to) != null;
    }

    private long saved(Recipe x) {
        return favs.stream().filter(f -> f.to == x.id).count();
    }

    private long savedByOthers(User u) {
        return favs.stream().filter(f -> f.from != u.id && recipes.containsKey(f.to) && recipes.get(f.to).owner == u.id).count();
    }

    /** Visits to the cook's page plus views of the cook's recipes. */
    private long visits(User u) {
        return u.visited + published(x -> x.owner == u.id).stream().mapToLong(x -> x.views).sum();
    }

    private double pingfen(Recipe x) {
        return Math.round(x.ratings.values().stream().mapToInt(Integer::intValue).average().orElse(0) * 10) / 10.0;
    }

    private long owner(Map<String, String> p, User me) {
        return num(p, "uid") > 0 ? num(p, "uid") : me != null ? me.id : -1;
    }

    private User user(long id) {
        return users.getOrDefault(id, guest);
    }

    /** Newest first: by when the recipe was published (drafts: created). */
    private static Comparator<Recipe> newest() {
        return (a, b) -> Long.compare(b.order, a.order);
    }

    private static Comparator<Question> newestQ() {
        return (a, b) -> Long.compare(b.id, a.id);
    }

    private Comparator<Recipe> hot() {
        return Comparator.comparingLong((Recipe x) -> -x.views).thenComparingLong(x -> -saved(x)).thenComparing(newest());
    }

    // ---- JSON shapes ----

    private Map<String, Object> brief(Recipe x) {
        User u = user(x.owner);
        return obj("id", x.id, "shipuName", x.name, "shipuImage", x.images.isEmpty() ? "" : x.images.get(0), "updateTime", x.updated,
                "userId", u.id, "userName", u.name, "userImage", u.image, "browserTimes", x.views, "saved", saved(x), "type", 0, "pingfen", pingfen(x));
    }

    /** Detail: step images at stepImage0..; drafts (read by the editor): at stepImage1.., stepImage0 = cover. */
    private Map<String, Object> recipe(Recipe x, boolean draft) {
        Map<String, Object> m = brief(x);
        m.putAll(obj("description", x.description, "cailiao", x.cailiao, "buzhou", x.buzhou, "tip", x.tip, "ImageCount", x.images.size()));
        int first = draft ? 1 : 0;
        for (int i = 0; i < x.images.size(); i++)
            m.put("stepImage" + (i + first), x.images.get(i));
        if (draft && !x.images.isEmpty())
            m.put("stepImage0", x.images.get(0));
        return m;
    }

    private List<Object> briefs(List<Recipe> list, int... limit) {
        return list.stream().limit(limit.length > 0 ? limit[0] : Long.MAX_VALUE).map(this::brief).collect(Collectors.toList());
    }

    private Map<String, Object> user(User u, User viewer) {
        long visits = visits(u), saves = savedByOthers(u);
        return obj("id", u.id, "uid", u.id, "userId", u.id, "username", u.name, "userName", u.name, "userImage", u.image,
                "signature", u.signature, "guanzhu", viewer != null && follows(viewer.id, u.id),
                "browserTimes", visits, "userVisited", visits, "shipuSaves", saves, "shipuSavedByOthers", saves);
    }

    private Map<String, Object> question(Question q) {
        User u = user(q.owner);
        List<Answer> list = answersOf(q);
        Map<String, Object> m = obj("id", q.id, "qid", q.id, "title", q.title, "content", q.content, "time", q.time,
                "answerCount", list.size(), "guanzhuCount", q.followers.size(), "browserTimes", q.views,
                "uid", u.id, "userId", u.id, "questionUserId", u.id, "userName", u.name, "userImage", u.image);
        if (!list.isEmpty()) {
            Answer a = last(list);
            User au = user(a.owner);
            m.putAll(obj("lastAnswerId", a.id, "lastAnswer", a.content, "lastAnswerTime", a.time, "lastAnswerUserId", au.id,
                    "lastAnswerUserName", au.name, "lastAnswerUserImage", au.image, "lastAnswerZan", a.likes.size(),
                    "lastAnswerImageCount", a.images.size()));
        }
        return m;
    }

    private List<Object> questionList(List<Question> list) {
        return list.stream().map(this::question).collect(Collectors.toList());
    }

    private Map<String, Object> answer(Answer a) {
        User u = user(a.owner);
        Map<String, Object> m = obj("answerId", a.id, "answerTime", a.time, "answerUserId", u.id, "answerUserName", u.name,
                "answerUserImage", u.image, "answerZan", a.likes.size(), "content", a.content,
                "commentCount", comments.stream().filter(c -> c.to == a.id).count(), "answerImageCount", a.images.size());
        for (int i = 0; i < a.images.size(); i++)
            m.put("stepImage" + i, a.images.get(i));
        return m;
    }

    /** A page of one user's items under key; the key is left out when there are none (the screens then show their empty view). */
    private <T> Map<String, Object> owned(Map<String, Object> r, Map<String, String> p, String key, List<T> all, Function<T, Object> shape) {
        List<T> items = page(all, p, r);
        if (!all.isEmpty())
            r.put(key, items.stream().map(shape).collect(Collectors.toList()));
        return r;
    }

    /** Pages are 1-based; totalPages is the page count. */
    private static <T> List<T> page(List<T> all, Map<String, String> p, Map<String, Object> r) {
        int size = (int) Math.max(1, p.containsKey("s") ? num(p, "s") : 20), page = (int) Math.max(1, num(p, "page"));
        r.put("totalPages", (all.size() + size - 1) / size);
        r.put("current", page);
        int from = (int) Math.min(all.size(), (long) (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static Map<String, Object> ok() {
        return obj("code", "0", "msg", "success");
    }

    private static Map<String, Object> fail(String msg) {
        return obj("code", "1", "msg", msg, "wrong", msg);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- small utilities ----

    private static <T> List<T> top(java.util.Collection<T> all, Predicate<T> which, Comparator<? super T> order) {
        List<T> list = all.stream().filter(which).collect(Collectors.toList());
        list.sort(order);
        return list;
    }

    private static <T> List<T> top(List<T> sorted, Comparator<? super T> order) {
        List<T> list = new ArrayList<>(sorted);
        list.sort(order);
        return list;
    }

    private static <T> List<T> top(List<T> list, int limit) {
        return list.subList(0, Math.min(limit, list.size()));
    }

    private static <T> List<T> reversed(List<T> all, Predicate<T> which) {
        List<T> list = all.stream().filter(which).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private static <T> T find(java.util.Collection<T> all, Predicate<T> which) {
        return all.stream().filter(which).findFirst().orElse(null);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    private static long num(Map<String, String> p, String key) {
        return num(p.get(key));
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String md5(String plain) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(plain.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---- images ----

    /** Keeps the bytes and returns the absolute URL they are served at. */
    private String store(byte[] data) {
        String name = ++seq + (data[0] == (byte) 0x89 ? ".png" : ".jpg");
        images.put(name, data);
        return base + "/img/" + name;
    }

    /**
     * A plain two-colour PNG, made here, as a stand-in picture: the colour with a disc of its pale
     * tint in the middle, so a round crop (the avatar) still shows against the same picture blurred.
     */
    private String placeholder(int w, int h, int rgb) {
        int pale = 0;
        for (int shift = 0; shift <= 16; shift += 8)
            pale |= ((rgb >> shift & 0xff) + (0xff - (rgb >> shift & 0xff)) * 7 / 10) << shift;
        double r = 0.35 * Math.min(w, h);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream(), zipped = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                pixels.write(0);
                for (int x = 0; x < w; x++) {
                    int c = Math.hypot(x + 0.5 - w / 2.0, y + 0.5 - h / 2.0) < r ? pale : rgb;
                    pixels.write(c >> 16);
                    pixels.write(c >> 8);
                    pixels.write(c);
                }
            }
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(pixels.toByteArray());
            }
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return store(png.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(ISO_8859_1));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- seed ----

    /** Users, recipes, favourites, follows, questions with answers, notices and past searches; users and recipes are referred to by index. */
    private void load(JsonObject seed) {
        List<User> u = new ArrayList<>();
        List<Recipe> rs = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User x = newUser(text(o, "email"), text(o, "name"), text(o, "password"));
            x.signature = text(o, "signature");
            x.image = placeholder(160, 160, color(o, "avatar"));
            u.add(x);
        }
        for (JsonElement e : seed.getAsJsonArray("recipes")) {
            JsonObject o = e.getAsJsonObject();
            Recipe x = new Recipe(u.get(o.get("user").getAsInt()).id);
            x.published = true;
            x.name = text(o, "name");
            x.description = text(o, "description");
            x.cailiao = text(o, "cailiao");
            x.buzhou = text(o, "buzhou");
            x.tip = text(o, "tip");
            x.views = o.has("views") ? o.get("views").getAsLong() : 0;
            for (JsonElement c : o.getAsJsonArray("images"))
                x.images.add(placeholder(400, 300, Integer.parseInt(c.getAsString().substring(1), 16)));
            rs.add(x);
        }
        for (JsonElement e : seed.getAsJsonArray("favourites"))
            favs.add(new Link(u.get(e.getAsJsonArray().get(0).getAsInt()).id, rs.get(e.getAsJsonArray().get(1).getAsInt()).id, ""));
        for (JsonElement e : seed.getAsJsonArray("follows"))
            follows.add(new Link(u.get(e.getAsJsonArray().get(0).getAsInt()).id, u.get(e.getAsJsonArray().get(1).getAsInt()).id, ""));
        for (JsonElement e : seed.getAsJsonArray("questions")) {
            JsonObject o = e.getAsJsonObject();
            Question q = new Question(u.get(o.get("user").getAsInt()).id, text(o, "title"), text(o, "content"));
            q.views = o.has("views") ? o.get("views").getAsLong() : 0;
            for (JsonElement ae : o.has("answers") ? o.getAsJsonArray("answers") : new JsonArray()) {
                JsonObject ao = ae.getAsJsonObject();
                Answer a = new Answer(q.id, u.get(ao.get("user").getAsInt()).id, text(ao, "content"));
                for (JsonElement l : ao.has("likes") ? ao.getAsJsonArray("likes") : new JsonArray())
                    a.likes.add(u.get(l.getAsInt()).id);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("notices"))
            notices.add(new Link(0, 0, e.getAsString()));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("searches").entrySet())
            searches.put(e.getKey(), e.getValue().getAsInt());
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static int color(JsonObject o, String key) {
        return o.has(key) ? Integer.parseInt(text(o, key).substring(1), 16) : 0x909090;
    }
}
