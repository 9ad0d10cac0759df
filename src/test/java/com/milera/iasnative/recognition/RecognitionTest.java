package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.image.BinaryGridReader;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.highgui.Highgui;

/** Reading photographed sheets through AnswerSheetRecognizer, as a caller runs it. */
public class RecognitionTest {
  static final String KEY = "test-key";
  static final Map<Integer, int[]> MARKS = new HashMap<>();
  /** item id: the option IDs that MARKS give */
  static final String EXPECTED = "{11=[111], 12=[123], 13=[], 14=[142, 144], 21=[211, 213], "
      + "22=[224], 31=[311], 32=[322], 41=[414], 42=[421], 43=[432], 44=[443], 51=[512, 513], "
      + "61=[612], 71=[713], 72=[721, 724], 73=[732], 74=[743], 81=[]}";
  static SheetPhoto.Stub stub;
  static Path dir;
  static Result fileResult;

  static {
    int[][] marks = {{11, 0}, {12, 2}, {14, 1, 3}, {21, 0, 2}, {22, 3}, {31, 0}, {32, 1}, {41, 3},
        {42, 0}, {43, 1}, {44, 2}, {51, 1, 2}, {61, 1}, {71, 2}, {72, 0, 3}, {73, 1}, {74, 2}};
    for (int[] m : marks) {
      MARKS.put(m[0], Arrays.copyOfRange(m, 1, m.length));
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    dir = Files.createTempDirectory("sheets");
    AppConfig.imageDir = dir.resolve("images") + File.separator;
    JSONObject a3 = SheetPhoto.sampleLayout();
    a3.getJSONObject("card").put("width", 1700).put("height", 1200);
    a3.put("studentID", new JSONObject("{'rect': [1150, 60, 300, 230], 'total': 9, "
        + "'blockPiecesRect': [266, 10, 24, 210], 'optionWidth': 20, 'optionHeight': 12, "
        + "'optionHSpace': 8, 'optionVSpace': 8, 'blockPieceOptionSpace': 6}"));
    Files.writeString(dir.resolve("cardnum_7101.json"), SheetPhoto.sampleLayout().toString());
    Files.writeString(dir.resolve("cardnum_7102.json"), a3.toString());
    JSONObject noId = SheetPhoto.sampleLayout();
    noId.remove("studentID");
    Files.writeString(dir.resolve("cardnum_7103.json"), noId.toString());
    Files.writeString(dir.resolve("cardnum_7101.extra.json"), "{'exam': 'midterm'}");
    stub = new SheetPhoto.Stub(dir, KEY);
    Path photo = dir.resolve("sheet.jpg");
    Files.write(photo, sample("[7101, 1]", "472", false));
    fileResult = recognizer().recognizeFile(photo.toString());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    stub.stop();
  }

  static AnswerSheetRecognizer recognizer() {
    return new AnswerSheetRecognizer(new BinaryGridReader(), KEY, stub.url, 1);
  }

  static byte[] sample(String qr, String id, boolean upsideDown) throws Exception {
    return SheetPhoto.photo(SheetPhoto.card(SheetPhoto.sampleLayout(), qr, false, id, MARKS),
        upsideDown, 0);
  }

  /** item id to the option IDs read, or the subjective IDs of a saved answer area's files */
  static String answers(Result result) {
    Map<Integer, List<Integer>> map = new TreeMap<>();
    for (Exam.ExerciseAnswer exercise : result.exam.exercises) {
      for (Exam.ItemAnswer item : exercise.items) {
        map.put(item.exerciseItemID, item.option);
      }
    }
    return map.toString();
  }

  @Test
  public void recognizesPhotoFile() throws Exception {
    JSONObject json = fileResult.resultJson;
    assertEquals(0, json.getInt("code"));
    assertEquals(7101, json.getJSONObject("cardInfo").getInt("cardnum"));
    assertEquals("midterm", json.getJSONObject("cardInfo").getJSONObject("extra").get("exam"));
    assertTrue(json.getInt("blurry") >= AppConfig.clarityThreshold);
    assertTrue(new File(new URI(json.getString("cardPath"))).isFile());
    assertTrue(json.getString("cardPath").startsWith("file://" + dir.resolve("images")));
  }

  @Test
  public void recognizesPhotoBytes() throws Exception {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY); // a phone whose locale writes decimal commas
    Result result;
    try {
      result = recognizer().recognizeBytes(sample("[7101, 1]", "", false));
    } finally {
      Locale.setDefault(locale);
    }
    assertEquals(0, result.resultJson.getInt("code"));
    assertEquals(EXPECTED, answers(result));
  }

  @Test
  public void turnsUpsideDownMatUpright() throws Exception {
    Mat mat = Highgui.imdecode(new MatOfByte(sample("[7101, 1]", "472", true)),
        Highgui.CV_LOAD_IMAGE_COLOR);
    Result result = recognizer().recognize(mat);
    assertEquals(0, result.resultJson.getInt("code"));
    assertEquals("472", result.resultJson.getString("studentID"));
    assertEquals(EXPECTED, answers(result));
  }

  @Test
  public void readsA3CardAndNineDigitId() throws Exception {
    JSONObject layout = new JSONObject(Files.readString(dir.resolve("cardnum_7102.json")));
    byte[] photo = SheetPhoto.photo(SheetPhoto.card(layout, "[7102, 1]", false, "305912748",
        MARKS), false, 0);
    Result result = recognizer().recognizeBytes(photo);
    assertEquals(0, result.resultJson.getInt("code"));
    assertEquals("305912748", result.resultJson.getString("studentID"));
    assertEquals(EXPECTED, answers(result));
  }

  @Test
  public void readsStudentIdRowsAndBlankId() throws Exception {
    assertEquals("472", fileResult.resultJson.getString("studentID"));
    Result blank = recognizer().recognizeBytes(sample("[7101, 1]", "", false));
    assertEquals("0", blank.resultJson.getString("studentID"));
    Result none = recognizer().recognizeBytes(sample("[7103, 1]", "472", false));
    assertEquals(0, none.resultJson.getInt("code"));
    assertEquals("", none.resultJson.getString("studentID"));
    assertEquals(EXPECTED, answers(none));
  }

  @Test
  public void readsChoiceAreasInBothOrders() {
    String read = answers(fileResult);
    assertEquals(EXPECTED.substring(0, EXPECTED.indexOf(" 71=")),
        read.substring(0, read.indexOf(" 71=")));
  }

  @Test
  public void readsStripsAndSavesAnswerAreas() throws Exception {
    String read = answers(fileResult);
    assertEquals(EXPECTED.substring(EXPECTED.indexOf(" 71=")), read.substring(read.indexOf(" 71=")));
    Exam.ItemAnswer area = fileResult.exam.exercises.get(fileResult.exam.exercises.size() - 1)
        .items.get(0);
    assertEquals(2, area.answers.size());
    for (int k = 0; k < 2; k++) {
      assertEquals(901 + k, area.answers.get(k).subjectiveID);
      Mat saved = Highgui.imread(new File(new URI(area.answers.get(k).answer)).getPath());
      assertEquals(330, saved.width());
      assertEquals(120, saved.height());
    }
  }
}
