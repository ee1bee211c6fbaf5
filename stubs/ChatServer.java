/*
 * ChatServer.java - stand-in for the Android app's chat server, which can't be had here.
 * Run: java stubs/ChatServer.java PORT   (JDK 17 single-file launch, no libraries)
 * Serves POST http://127.0.0.1:PORT/monday/logi-server.php with the real server's JSON and
 * multipart contract, but with nothing clever behind it:
 *  - no speech recognition or LLM: replies are built from the request (the typed text, or
 *    for audio the WAV's length stands in as the "transcription");
 *  - text-to-speech returns a quiet sine-tone WAV whose length follows the text;
 *  - sign-in links are printed to stdout instead of e-mailed.
 * Sessions (cookie STUBSESSID), CSRF tokens, auth codes and accounts live in memory only.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Each POST to PATH is routed by handle: a query ?action= selects a JSON-body action, and without
 * one the body must be multipart with an action field. Thrown errors come back as JSON with
 * success false and the Fail status (500 for anything else), while refused sign-in steps get
 * status 200 with success false. Bootstrap is the only action that needs no session: it creates a
 * session and cookie when the cookie names none and issues a new CSRF token on every call. Every
 * other action needs that session (else 401) and its token in the X-CSRF-Token header or the
 * csrf_token field (else 403), so bootstrap must come first. A one-time code from
 * request_auth_link is consumed by consume_email_auth, whose account code validate_account later
 * checks; per-session history and persona are changed only while holding the session's lock.
 */
public class ChatServer {
  static final String PATH = "/monday/logi-server.php", COOKIE = "STUBSESSID";
  static final String LINK = "pepperbot://auth"; // deep-link scheme the app listens for
  static final String[] KEYS = {"filename", "display_name", "title", "voice", "store_id", "ltm_key", "welcome_text"};
  static final String[][] PERSONAS = {
    {"pepper.txt", "Pepper", "Friendly helper", "alloy", "store-pepper", "pepper", "Hi, I'm Pepper. How can I help?"},
    {"sage.txt", "Sage", "Calm explainer", "sage", "store-sage", "sage", "Hello, I'm Sage. Ask me anything."},
    {"nova.txt", "Nova", "Curious explorer", "nova", "store-nova", "nova", "Hey, Nova here. What shall we explore?"}};

  static final class Session { String csrf, account; int persona; final List<String> history = new ArrayList<>(); }
  static final class Fail extends RuntimeException { final int status; Fail(int s, String m) { super(m); status = s; } }
  record Reply(int status, String type, byte[] body, String newCookie) {}
  record Part(String filename, String type, byte[] data) { String text() { return new String(data, UTF_8); } }

  static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
  static final Map<String, String> AUTH_CODES = new ConcurrentHashMap<>();    // one-time code -> email
  static final Map<String, Set<String>> ACCOUNTS = new ConcurrentHashMap<>(); // email -> account codes
  static final SecureRandom RNG = new SecureRandom();

  public static void main(String[] args) throws IOException {
    if (args.length != 1) { System.err.println("usage: java stubs/ChatServer.java PORT"); System.exit(2); }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", ChatServer::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("ChatServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/monday");
    System.out.flush();
  }

  // ---- dispatch
  static void handle(HttpExchange ex) {
    String action = "-";
    Reply r;
    try {
      if (!ex.getRequestURI().getPath().equals(PATH)) throw new Fail(404, "Not found");
      if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "Method not allowed");
      byte[] body = ex.getRequestBody().readAllBytes();
      String q = param(ex.getRequestURI().getQuery(), '&', "action");
      Map<String, Part> form = q != null ? null : multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
      r = q != null ? jsonAction(ex, action = q, body) : formAction(ex, action = field(form, "action"), form);
    } catch (Exception e) {
      r = json(e instanceof Fail f ? f.status : 500, obj("success", false, "error", e instanceof Fail ? e.getMessage() : "Server error: " + e));
    }
    try (ex) {
      if (r.newCookie() != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.newCookie() + "; Path=/; HttpOnly");
      ex.getResponseHeaders().set("Content-Type", r.type());
      ex.sendResponseHeaders(r.status(), r.body().length);
      ex.getResponseBody().write(r.body());
    } catch (IOException e) { // client went away
    }
    System.out.println("POST " + ex.getRequestURI().getPath() + " action=" + action + " -> " + r.status());
  }

  static Reply jsonAction(HttpExchange ex, String action, byte[] body) {
    if (!(Json.tryParse(body.length == 0 ? "{}" : new String(body, UTF_8)) instanceof Map<?, ?> m)) throw new Fail(400, "Bad JSON");
    if (action.equals("bootstrap")) return bootstrap(ex, m);
    Session s = session(ex);
    checkCsrf(ex, s, null);
    switch (action) {
      case "clear_history": { synchronized (s) { s.history.clear(); } return ok(); }
      case "switch_persona": { synchronized (s) { s.persona = (s.persona + 1) % PERSONAS.length; } return ok("persona", persona(s.persona)); }
      case "summarize_for_memory": return summarize(str(m, "conversation"));
      case "remember": {
        String ltm = str(m, "ltm"), add = str(m, "add"), out = ltm.isBlank() ? add : ltm + "\n" + add;
        if (m.get("maxChars") instanceof Number n && n.intValue() >= 0 && out.length() > n.intValue())
          out = out.substring(out.length() - n.intValue());
        return ok("ltm_text", out);
      }
      case "request_auth_link": {
        String email = email(m), code = hex(16);
        if (email.indexOf('@') < 0) return fail("Invalid e-mail address");
        AUTH_CODES.put(code, email);
        System.out.println("Sign-in link for " + email + ": " + LINK + "?email=" + URLEncoder.encode(email, UTF_8) + "&auth_code=" + code);
        return ok("is_superuser", false);
      }
      case "consume_email_auth": {
        String email = email(m), code = str(m, "auth_code"), account = hex(24);
        if (!AUTH_CODES.remove(code, email)) return fail("Auth link expired or invalid.");
        ACCOUNTS.computeIfAbsent(email, k -> ConcurrentHashMap.newKeySet()).add(account);
        synchronized (s) { s.account = email; }
        return ok("email", email, "code", account);
      }
      case "validate_account": {
        String email = email(m);
        if (!ACCOUNTS.getOrDefault(email, Set.of()).contains(str(m, "code")))
          return fail("Credentials expired or invalid.");
        int p = personaIndex(str(m, "preferred_persona_filename"));
        synchronized (s) { s.account = email; if (p >= 0) s.persona = p; }
        return ok("persona", persona(s.persona));
      }
      default: throw new Fail(400, "Unknown action");
    }
  }

  static Reply bootstrap(HttpExchange ex, Map<?, ?> m) {
    Session s = SESSIONS.get(cookie(ex));
    String newId = null;
    if (s == null) SESSIONS.put(newId = hex(16), s = new Session());
    int p = personaIndex(str(m, "preferred_persona_filename"));
    synchronized (s) {
      s.csrf = hex(16);
      if (p >= 0) s.persona = p;
      Reply r = ok("csrf_token", s.csrf, "is_demo", s.account == null, "persona", persona(s.persona));
      return new Reply(200, r.type(), r.body(), newId);
    }
  }

  /** "Summary: " + the "User:" lines (else all non-empty lines), max 200 chars. */
  static Reply summarize(String conversation) {
    List<String> all = conversation.lines().map(String::strip).filter(l -> !l.isEmpty()).toList();
    List<String> user = all.stream().filter(l -> l.startsWith("User:")).map(l -> l.substring(5).strip()).toList();
    if (all.isEmpty()) return fail("Nothing to summarize");
    String sum = "Summary: " + String.join("; ", user.isEmpty() ? all : user);
    return ok("summary", sum.substring(0, Math.min(200, sum.length())));
  }

  static Reply formAction(HttpExchange ex, String action, Map<String, Part> f) {
    Session s = session(ex);
    checkCsrf(ex, s, field(f, "csrf_token"));
    if (action.equals("generate_tts")) {
      String text = field(f, "text").strip();
      if (text.isEmpty()) throw new Fail(400, "No text");
      return new Reply(200, "audio/wav", toneWav(Math.min(10.0, Math.max(0.2, text.length() * 0.06))), null);
    }
    if (!action.equals("process_interaction")) throw new Fail(400, "Unknown action");
    // process_interaction: "transcribe" (typed text or WAV length), then answer from what was sent
    Part audio = f.get("audio_data"), upload = f.get("user_upload");
    String prompt = field(f, "text_prompt").strip(), ltm = field(f, "ltm_text");
    if (prompt.isEmpty() && audio != null) prompt = String.format(Locale.ROOT, "(spoken audio, %.1f s)", wavSeconds(audio.data()));
    else if (prompt.isEmpty()) throw new Fail(400, "No prompt");

    String mem = ltm.strip();
    StringBuilder reply = new StringBuilder("You said: " + prompt + ".");
    if (!mem.isEmpty()) reply.append(" I remember: " + mem.substring(0, Math.min(60, mem.length())) + ".");
    if (f.containsKey("notes_json"))
      reply.append(" You have " + (Json.tryParse(field(f, "notes_json")) instanceof List<?> l ? l.size() : 0) + " notes.");
    String upName = upload == null ? null : Objects.toString(upload.filename(), "upload");
    if (upload != null) reply.append(" I received " + upName + " (" + upload.data().length + " bytes, " + Objects.toString(upload.type(), "no type") + ").");
    int turns;
    synchronized (s) {
      reply.append(" [" + PERSONAS[s.persona][1] + "]");
      s.history.add("User: " + prompt);
      s.history.add("Assistant: " + reply);
      turns = s.history.size() / 2;
    }
    Matcher rem = Pattern.compile("(?is)remember (.*\\S)").matcher(prompt); // "remember X": X joins the memory
    String ltmUpdate = rem.find() ? (ltm.isBlank() ? "" : ltm + "\n") + rem.group(1).strip() : null;
    return ok(
        "data", obj("Prompt", prompt, "Response", reply.toString(), "Action", "reply"),
        "userPromptEcho", prompt, "ltm_update", ltmUpdate,
        "observations", List.of("history has " + turns + " turns"),
        "tool_status_message", upName == null ? null : "Read " + upName);
  }

  // ---- sessions, cookies, csrf
  static String cookie(HttpExchange ex) { // never null: ConcurrentHashMap.get(null) would throw
    return Objects.toString(param(String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())), ';', COOKIE), "");
  }

  static Session session(HttpExchange ex) {
    Session s = SESSIONS.get(cookie(ex));
    if (s != null) return s;
    throw new Fail(401, "Session expired");
  }

  /** Accepts the request if the header OR the form field carries the session's token. */
  static void checkCsrf(HttpExchange ex, Session s, String field) {
    String want;
    synchronized (s) { want = s.csrf; }
    if (want == null || !(want.equals(ex.getRequestHeaders().getFirst("X-CSRF-Token")) || want.equals(field)))
      throw new Fail(403, "Bad CSRF token");
  }

  static String hex(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return HexFormat.of().formatHex(b); }

  static int personaIndex(String filename) {
    for (int i = 0; i < PERSONAS.length; i++) if (PERSONAS[i][0].equals(filename)) return i;
    return -1;
  }

  static Map<String, Object> persona(int i) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < KEYS.length; k++) m.put(KEYS[k], PERSONAS[i][k]);
    return m;
  }

  // ---- request parsing
  static String str(Map<?, ?> m, String key) { return Objects.toString(m.get(key), ""); }

  static String email(Map<?, ?> m) { return str(m, "email").trim().toLowerCase(Locale.ROOT); }

  static String field(Map<String, Part> form, String name) { return form.containsKey(name) ? form.get(name).text() : ""; }

  /** Value of key in 'k=v; k2="v 2"' style text: header params, cookies, or a query (sep '&'). */
  static String param(String text, char sep, String key) {
    Matcher m = Pattern.compile("(?i)(?:^|" + sep + ")\\s*" + key + "=(?:\"([^\"]*)\"|([^\\r\\n" + sep + "]*))").matcher(text == null ? "" : text);
    return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2).trim()) : null;
  }

  /** Splits a multipart/form-data body into parts by name; works on bytes since parts may be binary. */
  static Map<String, Part> multipart(String contentType, byte[] body) {
    String boundary = param(contentType, ';', "boundary");
    if (boundary == null) throw new Fail(400, "Expected ?action= or multipart");
    byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1), crlf2 = {'\r', '\n', '\r', '\n'};
    Map<String, Part> parts = new LinkedHashMap<>();
    int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0) + next.length - 2; // after first "--boundary"
    while (pos >= next.length - 2 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
      int hEnd = indexOf(body, crlf2, pos), end = hEnd < 0 ? -1 : indexOf(body, next, hEnd + 4);
      if (end < 0) throw new Fail(400, "Malformed multipart body");
      String head = new String(body, pos, hEnd - pos, UTF_8), name = param(head, ';', "name");
      Matcher type = Pattern.compile("(?im)^content-type:\\s*(.*?)\\s*$").matcher(head);
      byte[] data = Arrays.copyOfRange(body, hEnd + 4, end);
      if (name != null) parts.put(name, new Part(param(head, ';', "filename"), type.find() ? type.group(1) : null, data));
      pos = end + next.length;
    }
    if (parts.isEmpty()) throw new Fail(400, "Malformed multipart body");
    return parts;
  }

  static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = from; i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---- audio
  /** Duration of a 44-byte-header PCM WAV: data size / byte rate, else (len - 44) / 32000. */
  static double wavSeconds(byte[] wav) {
    int payload = Math.max(0, wav.length - 44);
    if (payload == 0) return 0;
    ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    int byteRate = b.getInt(28), size = b.getInt(40); // streaming writers may leave size 0 or -1
    return (size > 0 && size <= payload ? size : payload) / (double) (byteRate > 0 ? byteRate : 32000);
  }

  /** 16 kHz mono 16-bit PCM WAV holding a quiet 440 Hz tone. */
  static byte[] toneWav(double seconds) {
    int rate = 16000, n = (int) Math.round(seconds * rate);
    ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(ISO_8859_1)).putInt(2 * n); // PCM, mono, 16 kHz, 2 bytes per frame, 16 bits
    for (int i = 0; i < n; i++) b.putShort((short) Math.round(3000 * Math.sin(2 * Math.PI * 440 * i / rate)));
    return b.array();
  }

  // ---- JSON
  static Reply json(int status, Map<String, Object> body) {
    return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8), null);
  }

  static Reply ok(Object... kv) {
    Map<String, Object> m = obj("success", true);
    m.putAll(obj(kv));
    return json(200, m);
  }

  static Reply fail(String error) { return json(200, obj("success", false, "error", error)); }

  /** Ordered map from key/value pairs; null values are left out. */
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /** Minimal JSON: parse() gives Map / List / String / Double / Boolean / null; write() the reverse. */
  static final class Json {
    final String s;
    int i = 0;
    private Json(String s) { this.s = s; }

    /** The parsed value, or null if s is not valid JSON. */
    static Object tryParse(String s) {
      try {
        Json j = new Json(s);
        Object v = j.value();
        j.ws();
        return j.i < s.length() ? null : v;
      } catch (RuntimeException e) {
        return null;
      }
    }

    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
    void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected " + c); }

    Object value() {
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!eat('}')) { do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(',')); expect('}'); }
        return m;
      }
      if (eat('[')) {
        List<Object> l = new ArrayList<>();
        if (!eat(']')) { do l.add(value()); while (eat(',')); expect(']'); }
        return l;
      }
      if (i < s.length() && s.charAt(i) == '"') return string();
      for (String w : new String[] {"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      return Double.valueOf(s.substring(start, i)); // throws on empty / garbage
    }

    String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c != '\\') { b.append(c); continue; }
        if ((c = s.charAt(i++)) == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else b.append("btnfr".indexOf(c) < 0 ? c : "\b\t\n\f\r".charAt("btnfr".indexOf(c)));
      }
      return b.toString();
    }

    static String write(Object v) {
      if (v == null || v instanceof Boolean || v instanceof Number) return String.valueOf(v);
      if (v instanceof Map<?, ?> m)
        return m.entrySet().stream().map(e -> write(e.getKey().toString()) + ":" + write(e.getValue())).collect(joining(",", "{", "}"));
      if (v instanceof Collection<?> c) return c.stream().map(Json::write).collect(joining(",", "[", "]"));
      StringBuilder b = new StringBuilder("\"");
      for (char c : v.toString().toCharArray())
        b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
  }
}
