package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * File, path and text helpers.
 * Text files are read as UTF-8 when they hold a UTF-8 byte order mark or decode as valid UTF-8,
 * otherwise in the charset named by the system property file.encoding.
 */
public class IO {
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Joins two paths (or a URL and a path) with exactly one '/'. An empty side gives the other.
   */
  public static String combinePaths(String a, String b) {
    if (a.length() == 0) {
      return b;
    }
    if (b.length() == 0) {
      return a;
    }
    boolean slashA = a.endsWith("/");
    boolean slashB = b.startsWith("/");
    if (slashA && slashB) {
      return a + b.substring(1);
    }
    return slashA || slashB ? a + b : a + '/' + b;
  }

  /**
   * The path from the directory fromDir to target, with '/' separators; "." when they are the same.
   * A null fromDir is the current directory. With no common root the target's absolute path is returned.
   */
  public static String relativePath(File target, File fromDir) {
    String to = target.getAbsolutePath().replace(File.separatorChar, '/');
    String from = (fromDir == null ? new File("") : fromDir).getAbsolutePath().replace(File.separatorChar, '/');
    String root = to.substring(0, to.indexOf('/') + 1);
    if (!from.regionMatches(true, 0, root, 0, root.length())) {
      return target.getAbsolutePath();
    }
    return relative(segments(to), segments(from));
  }

  /**
   * The same for '/'-separated paths, such as remote paths; a result starting with ".." lies outside base.
   */
  public static String relativePath(String path, String base) {
    return relative(segments(path), segments(base));
  }

  /**
   * The names of a '/'-path, with "." and ".." resolved.
   */
  private static List segments(String path) {
    List list = new ArrayList();
    String[] parts = path.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].equals("..") && !list.isEmpty() && !list.get(list.size() - 1).equals("..")) {
        list.remove(list.size() - 1);
      } else if (parts[i].length() > 0 && !parts[i].equals(".")) {
        list.add(parts[i]);
      }
    }
    return list;
  }

  private static String relative(List to, List from) {
    int common = 0;
    while (common < to.size() && common < from.size() && to.get(common).equals(from.get(common))) {
      common++;
    }
    StringBuilder buf = new StringBuilder();
    for (int i = common; i < from.size(); i++) {
      buf.append(buf.length() > 0 ? "/.." : "..");
    }
    for (int i = common; i < to.size(); i++) {
      if (buf.length() > 0) {
        buf.append('/');
      }
      buf.append(to.get(i));
    }
    return buf.length() > 0 ? buf.toString() : ".";
  }

  /**
   * The name without its last extension: "a.b.jpg" gives "a.b".
   */
  public static String baseName(String name) {
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  public static String baseName(File file) {
    return baseName(file.getName());
  }

  /**
   * The extension without the dot, "" when there is none.
   */
  public static String extensionOf(String name) {
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(dot + 1) : "";
  }

  public static String extensionOf(File file) {
    return extensionOf(file.getName());
  }

  /**
   * The .THM thumbnail file that stands beside a (movie) file.
   */
  public static File thumbFile(File file) {
    return new File(file.getParentFile(), baseName(file) + ".THM");
  }

  public static byte[] readBytes(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      return readBytes(in);
    } finally {
      in.close();
    }
  }

  private static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[65536];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public static void writeBytes(byte[] data, File dest) throws IOException {
    OutputStream out = new FileOutputStream(dest);
    try {
      out.write(data);
    } finally {
      out.close();
    }
  }

  /**
   * Reads a text file, choosing the encoding as the class comment says, and drops a byte order mark.
   */
  public static String readTextFile(File file) throws IOException {
    return decode(readBytes(file));
  }

  public static String readTextUrl(URL url) throws IOException {
    InputStream in = url.openStream();
    try {
      return decode(readBytes(in));
    } finally {
      in.close();
    }
  }

  public static String readAll(Reader in) throws IOException {
    StringBuilder buf = new StringBuilder();
    char[] buffer = new char[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      buf.append(buffer, 0, n);
    }
    return buf.toString();
  }

  private static String decode(byte[] data) {
    String text;
    try {
      text = UTF8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
    } catch (CharacterCodingException ex) {
      Charset charset;
      try {
        charset = Charset.forName(System.getProperty("file.encoding"));
      } catch (RuntimeException e) {
        charset = Charset.defaultCharset();
      }
      text = new String(data, charset);
    }
    return text.startsWith("\uFEFF") ? text.substring(1) : text;
  }

  /**
   * Writes text in the given encoding, creating the parent folders.
   */
  public static void writeTextFile(String data, File dest, String encoding) throws IOException {
    File parent = dest.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    writeBytes(data.getBytes(encoding), dest);
  }

  /**
   * Writes text only when the file is missing or holds other content, so an unchanged file keeps its date.
   */
  public static void writeChangedTextFile(String data, File dest, String encoding) throws IOException {
    if (dest.exists() && Arrays.equals(readBytes(dest), data.getBytes(encoding))) {
      return;
    }
    writeTextFile(data, dest, encoding);
  }

  /**
   * Reads a file in properties syntax into a mutable map of strings, in file order.
   * A key ends only at the first unescaped '=' or ':', so keys may hold spaces (file names).
   */
  public static Map readMapFile(File file) throws IOException {
    return parseMap(readTextFile(file));
  }

  /**
   * The same as readMapFile for the bytes of such a file.
   */
  public static Map readMap(byte[] data) throws IOException {
    return parseMap(decode(data));
  }

  private static Map parseMap(String text) {
    Map map = new LinkedHashMap();
    String[] lines = text.split("\r\n|\r|\n");
    for (int i = 0; i < lines.length; i++) {
      String line = trimStart(lines[i]);
      if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '!') {
        continue;
      }
      // A line ending in an odd number of backslashes goes on in the next line.
      while (trailingBackslashes(line) % 2 == 1) {
        line = line.substring(0, line.length() - 1);
        if (++i < lines.length) {
          line += trimStart(lines[i]);
        }
      }
      int sep = -1;
      for (int k = 0; k < line.length() && sep < 0; k++) {
        char c = line.charAt(k);
        if (c == '\\') {
          k++;
        } else if (c == '=' || c == ':') {
          sep = k;
        }
      }
      if (sep < 0) {
        map.put(unescape(line.trim()), "");
      } else {
        map.put(unescape(line.substring(0, sep).trim()), unescape(trimStart(line.substring(sep + 1))));
      }
    }
    return map;
  }

  private static String trimStart(String s) {
    int i = 0;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    return s.substring(i);
  }

  private static int trailingBackslashes(String s) {
    int n = 0;
    while (n < s.length() && s.charAt(s.length() - 1 - n) == '\\') {
      n++;
    }
    return n;
  }

  private static String unescape(String s) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        if (c == 'n') {
          c = '\n';
        } else if (c == 'r') {
          c = '\r';
        } else if (c == 't') {
          c = '\t';
        } else if (c == 'f') {
          c = '\f';
        } else if (c == 'u' && i + 4 < s.length()) {
          try {
            c = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16);
            i += 4;
          } catch (NumberFormatException ex) {
            // Not an escape after all: keep the 'u'.
          }
        }
      }
      buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Writes key=value lines in UTF-8, escaped so that readMapFile reads the same map back.
   */
  public static void writeMapFile(Map map, File dest) throws IOException {
    StringBuilder buf = new StringBuilder();
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      buf.append(escape(String.valueOf(e.getKey()))).append('=').append(escape(String.valueOf(e.getValue()))).append('\n');
    }
    writeBytes(buf.toString().getBytes(UTF8), dest);
  }

  private static String escape(String s) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n') {
        buf.append("\\n");
      } else if (c == '\r') {
        buf.append("\\r");
      } else {
        if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!' || i == 0 && c == ' ') {
          buf.append('\\');
        }
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Loads a file with Properties.load; a missing file throws FileNotFoundException.
   */
  public static Properties readPropertyFile(File file) throws IOException {
    Properties props = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      props.load(in);
    } finally {
      in.close();
    }
    return props;
  }

  /**
   * Percent-encodes text as UTF-8 for a URL path: a space becomes %20 and '/' is kept.
   */
  public static String urlEncode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%2F", "/");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Copies a file, into dest when dest is a folder, else to dest. Overwrites, and keeps the date.
   */
  public static void copyFile(File src, File dest) throws IOException {
    if (dest.isDirectory()) {
      dest = new File(dest, src.getName());
    }
    InputStream in = new FileInputStream(src);
    try {
      OutputStream out = new FileOutputStream(dest);
      try {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    dest.setLastModified(src.lastModified());
  }

  /**
   * Copies a file into a folder; with overwrite false an existing file there is left alone.
   */
  public static void copyFile(File src, File destDir, boolean overwrite) throws IOException {
    File dest = new File(destDir, src.getName());
    if (overwrite || !dest.exists()) {
      copyFile(src, dest);
    }
  }

  /**
   * Copies the files of srcDir into destDir (created if needed), and the sub-folders too when recursive.
   */
  public static void copyDirectoryContent(File srcDir, File destDir, boolean recursive) throws IOException {
    destDir.mkdirs();
    File[] files = srcDir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      File dest = new File(destDir, files[i].getName());
      if (!files[i].isDirectory()) {
        copyFile(files[i], dest);
      } else if (recursive) {
        copyDirectoryContent(files[i], dest, true);
      }
    }
  }

  /**
   * The latest modification time of a file, or of a folder and everything in it.
   */
  public static long deepLastModified(File file) {
    long last = file.lastModified();
    File[] files = file.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        last = Math.max(last, deepLastModified(files[i]));
      }
    }
    return last;
  }

  /**
   * Tells whether dir is ancestor or lies inside it.
   */
  public static boolean isSubdirectoryOf(File dir, File ancestor) {
    String path = relativePath(dir, ancestor);
    return !path.equals("..") && !path.startsWith("../") && !new File(path).isAbsolute();
  }

  /**
   * Closes quietly; null is ignored.
   */
  public static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException ex) {
        // Nothing more can be done.
      }
    }
  }
}
