package com.milera.iasnative.recognition;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * Test helper: renders a card layout into a phone photo of the printed sheet (QR code, marker
 * blocks, lettered options, strips, answer areas, the punched hole, the marks asked for), set on
 * a darker desk with tilt, uneven light and noise; and starts the exam server's stand-in.
 */
public class SheetPhoto {
  static {
    nu.pattern.OpenCV.loadLocally();
  }

  static final Scalar PAPER = new Scalar(232);
  static final Scalar INK = new Scalar(35);
  static final int DESK = 80;
  static final int GAP = 8; // between options of an item
  static final int ITEM_GAP = 20; // extra between items

  /**
   * The printed card: its QR code holds qrText (none when empty), at the bottom for 学堂 cards;
   * studentId's digits and the marks (item id to option indexes) filled in.
   */
  public static Mat card(JSONObject layout, String qrText, boolean qrAtBottom, String studentId,
      Map<Integer, int[]> marks) throws Exception {
    JSONObject card = layout.getJSONObject("card");
    int w = card.getInt("width");
    int h = card.getInt("height");
    Mat m = new Mat(h, w, CvType.CV_8UC1, PAPER);
    boolean a3 = w > h;
    Core.circle(m, a3 ? new Point(27, 27) : new Point(w - 27, h - 27), 17, new Scalar(DESK), -1);
    if (!qrText.isEmpty()) {
      qr(m, qrText, qrAtBottom ? new Point(100, h - 200) : a3 ? new Point(1300, 990)
          : new Point(100, 30));
    }
    if (layout.has("studentID")) {
      studentId(m, layout.getJSONObject("studentID"), studentId);
    }
    JSONArray choices = layout.optJSONArray("choices");
    for (int i = 0; choices != null && i < choices.length(); i++) {
      choice(m, choices.getJSONObject(i), marks);
    }
    JSONArray topics = layout.optJSONArray("topics");
    for (int i = 0; topics != null && i < topics.length(); i++) {
      JSONObject t = topics.getJSONObject(i);
      for (JSONObject item : items(t)) {
        JSONArray rects = item.optJSONArray("rects");
        for (int k = 0; rects != null && k < rects.length(); k++) {
          Rect r = rect(rects.getJSONArray(k));
          if ("1678".contains("" + item.getInt("type"))) {
            strip(m, r, t.getInt("optionWidth"), t.getInt("optionHeight"),
                item.getInt("optionsnum"), item.getInt("type"), marks.get(item.getInt("id")));
          } else {
            Core.rectangle(m, r.tl(), r.br(), INK, 1);
            Core.putText(m, "x = 42", new Point(r.x + 30, r.y + 60), Core.FONT_HERSHEY_SCRIPT_SIMPLEX,
                1.2, INK, 2);
          }
        }
      }
    }
    return m;
  }

  private static void qr(Mat m, String text, Point at) throws Exception {
    BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
    for (int y = 0; y < bits.getHeight(); y++) {
      for (int x = 0; x < bits.getWidth(); x++) {
        if (bits.get(x, y)) {
          m.put((int) at.y + y, (int) at.x + x, 35);
        }
      }
    }
  }

  private static void studentId(Mat m, JSONObject o, String digits) {
    Rect r = rect(o.getJSONArray("rect"));
    Rect b = rect(o.getJSONArray("blockPiecesRect"));
    int w = o.getInt("optionWidth");
    int h = o.getInt("optionHeight");
    int hs = o.getInt("optionHSpace");
    int vs = o.getInt("optionVSpace");
    int total = o.getInt("total");
    int offset = h / 2 + o.getInt("blockPieceOptionSpace") + h / 2;
    for (int j = 0; j < 10; j++) {
      int bx;
      int by;
      if (total == 3) { // blocks in a row below the rows
        bx = r.x + b.x + (b.width - 10 * w - 9 * hs) / 2 + j * (w + hs);
        by = r.y + b.y + (b.height - h) / 2;
      } else { // blocks in a column right of the columns
        bx = r.x + b.x + (b.width - w) / 2;
        by = r.y + b.y + (b.height - 10 * h - 9 * vs) / 2 + j * (h + vs);
      }
      Core.rectangle(m, new Point(bx, by), new Point(bx + w - 1, by + h - 1), INK, -1);
      for (int d = 0; d < total; d++) {
        int c = total - 1 - d;
        Point p = total == 3
            ? new Point(bx + w / 2, by + h / 2 - offset - c * (h + vs))
            : new Point(bx + w / 2 - (w / 2 + o.getInt("blockPieceOptionSpace") + w / 2)
                - c * (w + hs), by + h / 2);
        option(m, p, w, h, "" + j, digits.length() > d && digits.charAt(d) - '0' == j);
      }
    }
  }

  private static void choice(Mat m, JSONObject o, Map<Integer, int[]> marks) {
    Rect r = rect(o.getJSONArray("rect"));
    Rect b = rect(o.getJSONArray("blockPiecesRect"));
    int w = o.getInt("optionWidth");
    int h = o.getInt("optionHeight");
    int vs = o.getInt("optionVSpace");
    int count = o.getInt("optionCount");
    int itemCount = o.getInt("itemCount");
    int per = count / itemCount;
    int gic = o.getInt("groupItemCount");
    int span = count * (w + GAP) - GAP + (itemCount - 1) * ITEM_GAP;
    int x0 = r.x + b.x + (b.width - span) / 2;
    int by = r.y + b.y + (b.height - h) / 2;
    for (int i = 0; i < count; i++) {
      int bx = x0 + i * (w + GAP) + (i / per) * ITEM_GAP;
      Core.rectangle(m, new Point(bx, by), new Point(bx + w - 1, by + h - 1), INK, -1);
    }
    int firstY = by + h / 2 + h / 2 + o.getInt("blockPieceOptionSpace") + h / 2;
    int k = 0;
    for (JSONObject item : items(o)) {
      int slot;
      int y;
      if (o.getInt("orderType") == 0) {
        slot = k % itemCount;
        y = firstY + k / itemCount * (h + vs);
      } else {
        int g = k / gic;
        slot = g % itemCount;
        y = firstY + g / itemCount * (gic * (h + vs) + o.getInt("groupVSpace") - vs)
            + k % gic * (h + vs);
      }
      int[] marked = marks.getOrDefault(item.getInt("id"), new int[0]);
      for (int q = 0; q < item.getInt("optionsnum"); q++) {
        int bx = x0 + (slot * per + q) * (w + GAP) + slot * ITEM_GAP;
        option(m, new Point(bx + w / 2, y), w, h, label(item.getInt("type"), q), has(marked, q));
      }
      k++;
    }
  }

  private static void strip(Mat m, Rect r, int w, int h, int n, int type, int[] marked) {
    for (int i = 0; i < n; i++) {
      option(m, new Point(r.x + i * w + w / 2, r.y + h / 2), w - 2, h - 2, label(type, i),
          has(marked, i));
    }
    Core.rectangle(m, r.tl(), new Point(r.x + n * w, r.y + h), INK, 1);
    for (int i = 1; i < n; i++) {
      Core.line(m, new Point(r.x + i * w, r.y), new Point(r.x + i * w, r.y + h), INK, 1);
    }
  }

  /** An option: its letter in thin strokes, or filled solid when marked. */
  private static void option(Mat m, Point c, int w, int h, String label, boolean marked) {
    if (marked) {
      Core.rectangle(m, new Point(c.x - w / 2, c.y - h / 2),
          new Point(c.x + w / 2 - 1, c.y + h / 2 - 1), INK, -1);
    } else {
      Size s = Core.getTextSize(label, Core.FONT_HERSHEY_PLAIN, 0.75, 1, null);
      Core.putText(m, label, new Point(c.x - s.width / 2, c.y + s.height / 2),
          Core.FONT_HERSHEY_PLAIN, 0.75, INK, 1);
    }
  }

  private static String label(int type, int q) {
    return type == 7 ? (q == 0 ? "T" : "F") : "" + (char) ('A' + q);
  }

  private static boolean has(int[] marked, int q) {
    for (int i = 0; marked != null && i < marked.length; i++) {
      if (marked[i] == q) {
        return true;
      }
    }
    return false;
  }

  private static java.util.List<JSONObject> items(JSONObject area) {
    java.util.List<JSONObject> list = new java.util.ArrayList<>();
    JSONArray exercises = area.getJSONArray("exercise");
    for (int i = 0; i < exercises.length(); i++) {
      JSONArray items = exercises.getJSONObject(i).getJSONArray("item");
      for (int j = 0; j < items.length(); j++) {
        list.add(items.getJSONObject(j));
      }
    }
    return list;
  }

  private static Rect rect(JSONArray a) {
    return new Rect(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3));
  }

  /**
   * A phone photo (JPEG) of the printed card: portrait, tilted on a darker desk, unevenly lit,
   * noisy; a landscape card is photographed turned to portrait.
   */
  public static byte[] photo(Mat card, boolean upsideDown, double blurSigma) {
    Mat paper = card.width() > card.height() ? ImageOps.rotate(card, 90) : card;
    int width = 1500;
    int height = 2000;
    Mat photo = new Mat(height, width, CvType.CV_8UC1, new Scalar(DESK));
    MatOfPoint2f from = new MatOfPoint2f(new Point(0, 0), new Point(paper.width(), 0),
        new Point(paper.width(), paper.height()), new Point(0, paper.height()));
    MatOfPoint2f to = new MatOfPoint2f(new Point(170, 150), new Point(1330, 195),
        new Point(1365, 1860), new Point(135, 1825));
    Imgproc.warpPerspective(paper, photo, Imgproc.getPerspectiveTransform(from, to),
        photo.size(), Imgproc.INTER_LINEAR, Imgproc.BORDER_TRANSPARENT, new Scalar(0));
    Mat light = new Mat(2, 2, CvType.CV_32F);
    light.put(0, 0, 1.0, 0.9, 0.92, 0.72);
    Imgproc.resize(light, light, photo.size());
    photo.convertTo(photo, CvType.CV_32F);
    Core.multiply(photo, light, photo);
    if (blurSigma > 0) {
      Imgproc.GaussianBlur(photo, photo, new Size(0, 0), blurSigma);
    }
    Mat noise = new Mat(photo.size(), CvType.CV_32F);
    Core.randn(noise, 0, 4);
    Core.add(photo, noise, photo);
    photo.convertTo(photo, CvType.CV_8U);
    if (upsideDown) {
      Core.flip(photo, photo, -1);
    }
    Imgproc.cvtColor(photo, photo, Imgproc.COLOR_GRAY2BGR);
    MatOfByte jpeg = new MatOfByte();
    Highgui.imencode(".jpg", photo, jpeg, new MatOfInt(Highgui.IMWRITE_JPEG_QUALITY, 90));
    return jpeg.toArray();
  }

  /** The sample card's layout, as the stand-in serves it. */
  public static JSONObject sampleLayout() throws Exception {
    return new JSONObject(Files.readString(Path.of("stubs/cards/cardnum_7001.json")));
  }

  /** The exam server's stand-in, started on a free local port. */
  public static class Stub {
    public final Process process;
    public final String url;

    public Stub(Path cards, String key) throws Exception {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      url = "http://127.0.0.1:" + port;
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      process = new ProcessBuilder(java, "stubs/ExamServer.java", "" + port, key, cards.toString())
          .inheritIO().start();
      for (int i = 0; i < 300; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          return;
        } catch (Exception e) {
          Thread.sleep(100);
        }
      }
      throw new IllegalStateException("stand-in did not start");
    }

    public void stop() throws Exception {
      process.destroy();
      process.waitFor();
    }
  }
}
