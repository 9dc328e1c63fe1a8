/*
 * Stateless string helpers: splitting parameter and number lists, collecting numbered map entries,
 * reading and writing text files, XOR-with-Base64 encoding, hashing a name, and cleaning currency
 * text. encode and decode share the private XOR routine and key, and each reverses the other only
 * with the same p_add.
 */
package com.mitabex.ebookengine.utils;

import android.text.TextUtils;

import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class  MiscText {

  /**
   * Each entry must split into at least two parts, because nv[1] is read unconditionally. A
   * repeated name keeps the last value.
   */
  public static Map<String, String> splitParamsString(String str) {
    Map<String, String> result = new HashMap<String, String>();
    String[] nameValueEntries = TextUtils.split(str, "");
    for (String p: nameValueEntries) {
      String[] nv = TextUtils.split(p, "");
      result.put(nv[0], nv[1]);
    }
    return result;
  }

  /**
   * Entries that fail to parse become 0, so the array always has one slot per split element. For
   * example, entries 3, x, 7 give {3, 0, 7}.
   */
  public static int[] intArrayFromCommaSeparated(String str) {
    String[] stringArr = TextUtils.split(str, "");
    int[] intArr = new int[stringArr.length];
    for (int i = 0; i<stringArr.length; i++) {
      try {
        intArr[i] = Integer.parseInt(stringArr[i]);
      } catch (NumberFormatException nfe) {
        intArr[i] = 0;
      };
    }
    return intArr;
  }

  /**
   * Reads prefix+1, prefix+2 and so on until map.get returns null. Empty values are skipped but
   * don't end the scan: with author1 set, author2 empty and author3 set the result holds two
   * entries, but if author2 is null it stops at one.
   */
  public static List<String> getAllLike(ItemData map, String prefix) {
    List<String> book_data = new ArrayList<String>();
    for (int i = 1;;++i) {
      String text = map.get(prefix + i);
      if (text == null)
        break;
      if (!API8.isEmpty(text))
        book_data.add(text);
    }
    return book_data;
  }

  public static boolean notNullOrEmpty(String txt) {
    return (txt != null && !API8.isEmpty(txt));
  }

  public static String fontNameFromFilename(String fname) {
    String[] parts = TextUtils.split(fname, "");
    return parts[0];
  }

  /**
   * Decodes as UTF-8. readLine strips line terminators, so the lines are joined without any
   * newline.
   */
  public static String InputStreamToString(InputStream stream) throws IOException {
    if (null == stream)
      return null;

    BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    StringBuilder sb = new StringBuilder();

    String line;
    while(true) {
      line = br.readLine();
      if (null == line)
        break;
      sb.append(line);
    }

    return sb.toString();
  }

  public static String FileToString(File file) throws FileNotFoundException, IOException {
    InputStream instream = new FileInputStream(file);
    return InputStreamToString(instream);
  }

  public static void StringToFile(String content, String fileName) throws IOException {
    File file = new File(DirectoryCoordinator.getDownloadsDir("", true), fileName);
    StringToFile(content, file);
  }

  /**
   * Does nothing if either argument is null. FileWriter overwrites any existing file and uses the
   * platform default charset.
   */
  public static void StringToFile(String content, File file) throws IOException {
    if (null == content || null == file)
      return;
    FileWriter out = new FileWriter(file);
    out.write(content);
    out.close();
  }

  private static final String xorkey = "";
  private static String XOR(String value, String key, int p_add) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); ++i)
      sb.append((char)(value.charAt(i) ^ key.charAt((i + value.length() + p_add) % key.length())));
    return sb.toString();
  }

  /**
   * Returns null when the input isn't valid web-safe Base64. The bytes become chars with the
   * platform default charset before the XOR.
   */
  public static String decode(String data, int p_add) {
    try {
      return XOR(new String(Base64.decodeWebSafe(data)), xorkey, p_add);
    } catch (Base64DecoderException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String encode(String data, int p_add) {
    return Base64.encodeWebSafe(XOR(data, xorkey, p_add).getBytes(), false);
  }

  /**
   * Hashes the name's default-charset bytes with the MessageDigest named in the call and returns
   * the digest as web-safe Base64. NoSuchAlgorithmException propagates if that algorithm is
   * unavailable.
   */
  public static String name2secure(String name) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("");

    byte[] b = name.getBytes();
    md.update(b, 0, b.length);
    byte[] digest = md.digest();
    return new String(Base64.encodeWebSafe(digest, false));
  }

  /**
   * Stops at the first matching suffix. An empty alternatives array gives false.
   */
  public static boolean endsWithAnyOf(String str, String[] alternatives) {
    boolean res = false;
    for (String a : alternatives) {
      if (str.endsWith(a)) {
        res = true;
        break;
      }
    }
    return res;
  }

  public static String extractCurrency(String text) {
    String currencyToSaveInMoney = text.replaceAll("", "");
    // replace ',' with '.'
    currencyToSaveInMoney = currencyToSaveInMoney.replace(',', '.');
    // replace '&nbsp;' with space
    currencyToSaveInMoney = currencyToSaveInMoney.replace('\u00a0', ' ');
    // remove spaces
    currencyToSaveInMoney = currencyToSaveInMoney.replaceAll(" ", "");
    return currencyToSaveInMoney;
  }

  public static String removeSpaces(String in) {
    return in.replaceAll("", "");
  }
}
