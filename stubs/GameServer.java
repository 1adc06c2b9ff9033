import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the game's HTTP servers: www.gamehost.example (m.php, o.php5), scores.example (m.php)
 * and game.example (c.php). The hosts file sends those names to 127.0.0.1; the requests are told apart
 * by path and the "a" parameter, bodies and compressed replies go through the game's Compression.
 * It keeps what it is sent in memory while it runs, never grants a purchase and sends no ad.
 * The tours (m.php?a=at, it, i, dt, t, u) are made from what the game holds: each race is the single
 * race's level (levels/sp00.map) with a car file; a premium (never paid) or ended tour is refused.
 * The account requests (j register, n log in, c change password, l log out) answer from the accounts
 * it keeps: a taken name, an unknown name or a wrong password is refused.
 *
 * Start: java -cp CLASSPATH:target/classes GameServer [port]   (port 80 by default)
 */
public final class GameServer implements HttpHandler {
   private static final long DAY = 24L * 60 * 60 * 1000;

   // device id -> best score, player name; every upload as {device, name, score, time}
   private final Hashtable best = new Hashtable();
   private final Hashtable names = new Hashtable();
   private final Vector uploads = new Vector();
   // the install's random seed -> device id, for the requests that send the seed instead
   private final Hashtable seeds = new Hashtable();
   // device id -> backed-up progress record
   private final Hashtable progress = new Hashtable();
   private int nextDevice = 1;

   // profile tree: group id -> {name, child ids}; profile id -> name and settings bytes as sent
   private static final Object[][] GROUPS = {
      {new Integer(1), "Touch phones", new int[] {11, 12}},
      {new Integer(2), "Keypad phones", new int[] {21}},
   };
   private static final Object[][] PROFILES = {
      // lives, multiplier, laps, 2-quality, view range, vibration, perspective correction, fullscreen, hasPurchased,
      // difficulty, reward, sound mode, key layout, ads, hint, sound backend, orientation, swipe
      {new Integer(11), "640x360 touch", new byte[] {1, 1, 2, 0, 2, 1, 1, 1, 0, 2, 1, 2, 3, 0, 0, 0, 0, 1}},
      {new Integer(12), "640x360 touch, silent", new byte[] {1, 1, 2, 1, 2, 0, 0, 1, 0, 2, 1, 0, 3, 0, 0, 1, 0, 1}},
      {new Integer(21), "640x360 keys", new byte[] {1, 1, 2, 0, 1, 1, 1, 1, 0, 2, 1, 2, 3, 0, 0, 2, 0, 0}},
   };

   public static void main(String[] args) throws IOException {
      start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
   }

   /** Listens on 127.0.0.1 (port 0 picks a free one). */
   public static HttpServer start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
      server.createContext("/", new GameServer());
      server.start();
      return server;
   }

   public void handle(HttpExchange exchange) throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] chunk = new byte[512];
      for(int n; (n = in.read(chunk)) > 0; ) {
         body.write(chunk, 0, n);
      }
      String query = exchange.getRequestURI().getRawQuery();
      String a = param(query, "a");
      String form = exchange.getRequestURI().getPath() + (a == null ? "" : "?a=" + a);
      byte[] reply;
      try {
         reply = answer(form, query, body.toByteArray());
      } catch (IOException e) {
         reply = new byte[0];
      }
      System.out.println(form + (query == null ? "" : " [" + query + "]") + ": " + body.size() + " bytes in, " + reply.length + " out");
      exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
      OutputStream out = exchange.getResponseBody();
      out.write(reply);
      out.close();
   }

   private byte[] answer(String form, String query, byte[] body) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.length == 0 ? body : Compression.decompress(body)));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      String device;
      if(form.equals("/m.php")) {
         // score upload: 111, random, device, player, best, this race's score, best jump, best level
         in.readByte();
         in.readInt();
         device = known(in.readUTF());
         String player = in.readUTF();
         int top = in.readInt();
         int score = in.readInt();
         long now = System.currentTimeMillis();
         boolean bestOfDay = true;
         for(int i = 0; i < uploads.size(); i++) {
            Object[] u = (Object[]) uploads.elementAt(i);
            bestOfDay &= now - ((Long) u[3]).longValue() > DAY || ((Integer) u[2]).intValue() <= score;
         }
         uploads.addElement(new Object[] {device, player, new Integer(score), new Long(now)});
         names.put(device, player);
         Integer old = (Integer) best.get(device);
         best.put(device, new Integer(Math.max(Math.max(top, score), old == null ? 0 : old.intValue())));
         generic(out, device, bestOfDay && score > 0);
         return Compression.compress(bytes.toByteArray());
      }
      if(form.equals("/m.php?a=a") || form.equals("/m.php?a=ca")) {
         // unlock code / SMS reference: 111, text, the install's seed; no code is ever accepted
         in.readByte();
         in.readUTF();
         Integer seed = new Integer(in.readInt());
         device = (String) seeds.get(seed);
         if(device == null) {
            seeds.put(seed, device = known(""));
         }
         generic(out, device, false);
         return Compression.compress(bytes.toByteArray());
      }
      if(form.equals("/o.php5")) {
         // SMS purchase report: refused, no code to send
         writeByteString(out, "OK");
         writeIntString(out, "Purchase by SMS is not available.");
         writeByteString(out, "");
         writeByteString(out, "");
         writeByteString(out, "");
         return bytes.toByteArray();
      }
      if(form.equals("/m.php?a=b")) {
         // profile list: the groups, or the profiles of group p
         String p = param(query, "p");
         Object[][] list = GROUPS;
         if(p != null) {
            list = new Object[0][];
            for(int i = 0; i < GROUPS.length; i++) {
               if(GROUPS[i][0].toString().equals(p)) {
                  int[] ids = (int[]) GROUPS[i][2];
                  list = new Object[ids.length][];
                  for(int j = 0; j < ids.length; j++) {
                     list[j] = profile(ids[j]);
                  }
               }
            }
         }
         writeByteString(out, list.length > 0 ? "OK" : "NO");
         out.writeByte(list.length);
         for(int i = 0; i < list.length; i++) {
            out.writeByte(((Integer) list[i][0]).intValue());
            writeByteString(out, (String) list[i][1]);
         }
         return bytes.toByteArray();
      }
      if(form.equals("/m.php?a=s")) {
         // one profile's settings
         Object[] profile = profile(Integer.parseInt(param(query, "s")));
         writeByteString(out, profile != null ? "OK" : "NO");
         if(profile != null) {
            out.write((byte[]) profile[2]);
         }
         return bytes.toByteArray();
      }
      if(form.equals("/c.php?a=u")) {
         // progress backup: 111, device, record length, record
         in.readByte();
         String sent = in.readUTF();
         byte[] record = new byte[in.readInt()];
         in.readFully(record);
         writeByteString(out, "OK");
         device = known(sent);
         if(sent.length() == 0) {
            writeByteString(out, device);
         }
         progress.put(device, record);
         out.writeByte(0);
         return bytes.toByteArray();
      }
      if(form.equals("/c.php?a=d")) {
         // progress restore: 111, device; status 0 and the record when one is kept
         in.readByte();
         String sent = in.readUTF();
         writeByteString(out, "OK");
         device = known(sent);
         if(sent.length() == 0) {
            writeByteString(out, device);
         }
         byte[] record = (byte[]) progress.get(device);
         out.writeByte(record == null ? 1 : 0);
         if(record != null) {
            out.writeInt(record.length);
            out.write(record);
         }
         return bytes.toByteArray();
      }
      if(form.startsWith("/m.php?a=")) {
         return Compression.compress(tour(form.substring(9), query, in, out, bytes));
      }
      return new byte[0];
   }

   // tours: id, name, seconds left, premium; the races of a tour: id, name, kind (0, 1 HudScreen, 2 ResultsScreen)
   private static final Object[][] TOURS = {
      {new Integer(1), "Snow", new Integer(86400), Boolean.FALSE},
      {new Integer(2), "Gold", new Integer(86400), Boolean.TRUE},
      {new Integer(3), "Autumn", new Integer(-3600), Boolean.FALSE},
   };
   private static final String[] RACES = {"Sprint", "Chase", "Drift"};
   private final long started = System.currentTimeMillis() / 1000;
   // "device item" -> best progress; account name -> password; device -> account name
   private final Hashtable tourProgress = new Hashtable();
   private final Hashtable passwords = new Hashtable();
   private final Hashtable accounts = new Hashtable();

   private byte[] tour(String a, String query, DataInputStream in, DataOutputStream out, ByteArrayOutputStream bytes) throws IOException {
      if(a.equals("at")) {
         writeByteString(out, "OK");
         out.writeByte(TOURS.length);
         for(int i = 0; i < TOURS.length; i++) {
            out.writeInt(i + 1);
            out.writeInt(secondsLeft(i));
            out.writeInt(0);
            out.writeByte(1);
            out.writeByte(TOURS[i][3] == Boolean.TRUE ? 1 : 0);
            writeByteString(out, (String) TOURS[i][1]);
            out.writeInt(accounts.size());
            out.writeInt(RACES.length);
            out.writeInt(-1);
            writeByteString(out, "Three races on the snow track.");
         }
         return bytes.toByteArray();
      }
      if(a.equals("it") || a.equals("i")) {
         // status: 1 open, 4 (above 3) locked; then the tour's id, seconds left, show the timer
         int t = a.equals("i") ? 0 : Integer.parseInt(param(query, "t")) - 1;
         writeByteString(out, "OK");
         out.writeInt(open(t) ? 1 : 4);
         out.writeInt(t + 1);
         out.writeInt(open(t) ? secondsLeft(t) : 0);
         out.writeByte(1);
         return bytes.toByteArray();
      }
      in.readByte();
      if(a.equals("dt") || a.equals("t")) {
         // 111, [tour id,] device, 50, language
         int t = a.equals("t") ? 0 : in.readInt() - 1;
         String device = known(in.readUTF());
         writeByteString(out, open(t) ? "OK" : "NO");
         writeByteString(out, device);
         out.writeInt(t + 1);
         out.writeInt(secondsLeft(t));
         writeByteString(out, TOURS[t][1] + " tour");
         out.writeByte(1);
         out.writeByte(RACES.length);
         for(int i = 0; i < RACES.length; i++) {
            out.writeInt(100 * (t + 1) + i);
            out.writeByte(1);
            out.writeByte(2);
            out.writeByte(i);
            byte[] track = resource("/levels/sp00.map");
            out.writeInt(track.length);
            out.write(track);
            writeByteString(out, RACES[i]);
            byte[] car = resource("/cars/" + LevelTable.names[2]);
            out.writeInt(car.length);
            out.write(car);
         }
         user(out, device);
         return bytes.toByteArray();
      }
      String device = known(in.readUTF());
      if(a.equals("u")) {
         // 111, device, player, tour id, count, count x (item id, progress), language
         String player = in.readUTF();
         int t = in.readInt() - 1;
         int n = in.readUnsignedByte();
         int[] ids = new int[n];
         int[] got = new int[n];
         int total = 0;
         for(int i = 0; i < n; i++) {
            ids[i] = in.readInt();
            Integer old = (Integer) tourProgress.get(device + " " + ids[i]);
            got[i] = Math.max(in.readInt(), old == null ? 0 : old.intValue());
            Integer best = (Integer) this.best.get(device);
            got[i] = Math.max(got[i], best == null ? 0 : best.intValue());
            tourProgress.put(device + " " + ids[i], new Integer(got[i]));
            total += got[i] / 10;
         }
         writeByteString(out, "OK");
         out.writeByte(open(t) ? 123 : 0);
         out.writeInt(secondsLeft(t));
         out.writeByte(1);
         writeByteString(out, TOURS[t][1] + " tour");
         user(out, device);
         out.writeInt(2);
         writeByteString(out, player);
         writeByteString(out, "PLAYERS");
         for(int i = 0; i < n; i++) {
            out.writeInt(got[i]);
            out.writeInt(got[i] > 0 ? 1 : 0);
            out.writeInt(got[i] / 10);
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(got[i]);
         }
         out.writeInt(total);
         out.writeInt(0);
         out.writeInt(2);
         out.writeInt(1);
         return bytes.toByteArray();
      }
      // the account actions answer "OK", 0 done or 1 to 3 refused, then the account logged in to
      int answer = 0;
      if(a.equals("l")) {
         accounts.remove(device);
      } else {
         // j, n, c: device, name, password; refused: j a taken name (1), n an unknown name (1) or a
         // wrong password (2), c a name that is not the one logged in (2)
         String name = in.readUTF();
         String password = in.readUTF();
         if(a.equals("j")) {
            answer = passwords.containsKey(name) ? 1 : 0;
         } else if(a.equals("n")) {
            answer = !passwords.containsKey(name) ? 1 : password.equals(passwords.get(name)) ? 0 : 2;
         } else {
            answer = name.equals(accounts.get(device)) ? 0 : 2;
         }
         if(answer == 0) {
            passwords.put(name, password);
            accounts.put(device, name);
         }
      }
      writeByteString(out, "OK");
      out.writeByte(answer);
      user(out, device);
      return bytes.toByteArray();
   }

   private boolean open(int t) {
      return t >= 0 && t < TOURS.length && TOURS[t][3] != Boolean.TRUE && secondsLeft(t) > 0;
   }

   private int secondsLeft(int t) {
      return t >= 0 && t < TOURS.length ? ((Integer) TOURS[t][2]).intValue() - (int) (System.currentTimeMillis() / 1000 - started) : 0;
   }

   // user id and name of the account the device is logged in to (-1 and "" for none)
   private void user(DataOutputStream out, String device) throws IOException {
      String name = (String) accounts.get(device);
      out.writeInt(name == null ? -1 : 1 + Math.abs(name.hashCode() % 100000));
      writeByteString(out, name == null ? "" : name);
   }

   private static byte[] resource(String name) throws IOException {
      InputStream in = ResourceArchive.open(name);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for(int c; in != null && (c = in.read()) >= 0; ) {
         bytes.write(c);
      }
      return bytes.toByteArray();
   }

   // the reply ScoreClient.applyResponse reads: 111, device, trophy flag, overall text, 24-hour text
   private void generic(DataOutputStream out, String device, boolean bestOfDay) throws IOException {
      out.writeInt(111);
      writeByteString(out, device);
      out.writeByte(bestOfDay ? 1 : 0);
      Integer mine = (Integer) best.get(device);
      if(mine == null) {
         writeIntString(out, "Sorry, you have uploaded no score yet.");
         writeIntString(out, "Sorry, you have uploaded no score yet.");
         return;
      }
      int rank = 1;
      for(Enumeration e = best.elements(); e.hasMoreElements(); ) {
         rank += ((Integer) e.nextElement()).intValue() > mine.intValue() ? 1 : 0;
      }
      writeIntString(out, names.get(device) + ", your best score " + mine + " is number " + rank + " of " + best.size() + ".");
      int dayRank = 1;
      int dayCount = 0;
      int dayBest = 0;
      long now = System.currentTimeMillis();
      for(int i = 0; i < uploads.size(); i++) {
         Object[] u = (Object[]) uploads.elementAt(i);
         if(now - ((Long) u[3]).longValue() <= DAY) {
            dayCount++;
            dayBest = device.equals(u[0]) ? Math.max(dayBest, ((Integer) u[2]).intValue()) : dayBest;
         }
      }
      for(int i = 0; i < uploads.size(); i++) {
         Object[] u = (Object[]) uploads.elementAt(i);
         dayRank += now - ((Long) u[3]).longValue() <= DAY && ((Integer) u[2]).intValue() > dayBest ? 1 : 0;
      }
      writeIntString(out, "Last 24 hours: your best " + dayBest + " is number " + dayRank + " of " + dayCount + " scores.");
   }

   // a device id the game sent, or a new one when it has none yet
   private String known(String device) {
      return device.length() > 0 ? device : "DR-" + nextDevice++;
   }

   private static Object[] profile(int id) {
      for(int i = 0; i < PROFILES.length; i++) {
         if(((Integer) PROFILES[i][0]).intValue() == id) {
            return PROFILES[i];
         }
      }
      return null;
   }

   private static String param(String query, String name) {
      if(query == null) {
         return null;
      }
      String[] pairs = query.split("&");
      for(int i = 0; i < pairs.length; i++) {
         if(pairs[i].startsWith(name + "=")) {
            return pairs[i].substring(name.length() + 1);
         }
      }
      return null;
   }

   // GameState.readByteString / readIntString read these
   private static void writeByteString(DataOutputStream out, String s) throws IOException {
      byte[] b = s.getBytes();
      out.writeByte(b.length);
      out.write(b);
   }

   private static void writeIntString(DataOutputStream out, String s) throws IOException {
      byte[] b = s.getBytes();
      out.writeInt(b.length);
      out.write(b);
   }
}
