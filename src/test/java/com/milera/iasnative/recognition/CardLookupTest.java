/*
 * Runs AnswerSheetRecognizer end to end on generated sheet photos, covering card lookup by number
 * or short code, caching, sheet types and the result codes for refused input. setUp first points
 * the static AppConfig.imageDir into a temp directory. It then writes one layout JSON per card
 * there, with its belong and recognizerNo set, and builds the stub whose url the recognizers use.
 * All tests share that stub and directory.
 */
package com.milera.iasnative.recognition;

import static com.milera.iasnative.recognition.RecognitionTest.EXPECTED;
import static com.milera.iasnative.recognition.RecognitionTest.MARKS;
import static com.milera.iasnative.recognition.RecognitionTest.answers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.image.BinaryGridReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/** Card lookups, sheet types and refusals, through AnswerSheetRecognizer against the stand-in. */
public class CardLookupTest {
  /**
   * Passed to every recognizer; the "wrong" key in refusesBadOrUnknownCards is expected to give
   * code 6.
   */
  static final String KEY = "lookup-key";
  static SheetPhoto.Stub stub;

  @BeforeClass
  public static void setUp() throws Exception {
    Path dir = Files.createTempDirectory("cards");
    // A static setting, so it holds for every other test in the same JVM; the trailing separator
    // is kept.
    AppConfig.imageDir = dir.resolve("images") + File.separator;
    // Each entry is a file name stem, the card.belong value and the card.recognizerNo value.
    String[][] cards = {{"cardnum_7201", "1", "1001"}, {"shortcode_Q&A 7+1", "1", "1001"},
        {"cardnum_7250", "2", "1001"}, {"cardnum_7021", "2", "1001"}, {"cardnum_7280", "1", "1005"},
        {"cardnum_7290", "1", "1001"}, {"cardnum_7203", "1", "1001"},
        {"shortcode_CD-34", "1", "1001"}};
    for (String[] card : cards) {
      JSONObject layout = SheetPhoto.sampleLayout();
      layout.getJSONObject("card").put("belong", Integer.parseInt(card[1]))
          .put("recognizerNo", Integer.parseInt(card[2]));
      Files.writeString(dir.resolve(card[0] + ".json"), layout.toString());
    }
    // These extra files are parsed with single quotes. The short-code test expects room 3 under
    // cardInfo.extra, and 7203's file lets the blur test check that its extra does not reach the
    // next sheet.
    Files.writeString(dir.resolve("shortcode_Q&A 7+1.extra.json"), "{'room': 3}");
    Files.writeString(dir.resolve("cardnum_7203.extra.json"), "{'room': 4}");
    stub = new SheetPhoto.Stub(dir, KEY);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    stub.stop();
  }

  static byte[] photo(String qr, boolean qrAtBottom, double blur) throws Exception {
    // Draws the sample layout with the given code text and MARKS filled in, and renders it into
    // photo bytes with the given blur.
    return SheetPhoto.photo(SheetPhoto.card(SheetPhoto.sampleLayout(), qr, qrAtBottom, "", MARKS),
        false, blur);
  }

  static Result recognize(byte[] photo, int sheetType) {
    // A new recognizer per call, so the cache test shows cached cards outlive a recognizer
    // instance.
    return new AnswerSheetRecognizer(new BinaryGridReader(), KEY, stub.url, sheetType)
        .recognizeBytes(photo);
  }

  static int code(Result result) {
    // Result code from the JSON; 0 means the sheet was read in these tests.
    return result.resultJson.getInt("code");
  }

  @Test
  public void looksUpCardNumberOnceThenUsesCache() throws Exception {
    // The first number of the code text is expected back as cardInfo.cardnum.
    byte[] photo = photo("[7201, 1]", false, 0);
    Result first = recognize(photo, 1);
    assertEquals(0, code(first));
    assertEquals(7201, first.resultJson.getJSONObject("cardInfo").getInt("cardnum"));
    assertEquals(EXPECTED, answers(first));
    // no server behind this address: the card comes from the cache
    Result again = new AnswerSheetRecognizer(new BinaryGridReader(), KEY, "http://127.0.0.1:9", 1)
        .recognizeBytes(photo);
    assertEquals(0, code(again));
    assertEquals(EXPECTED, answers(again));
  }

  @Test
  public void looksUpOtherTextAsEncodedShortCode() throws Exception {
    // Text not in bracket form is looked up as a short code and returned verbatim as cardnum.
    Result result = recognize(photo("Q&A 7+1", false, 0), 1);
    assertEquals(0, code(result));
    JSONObject cardInfo = result.resultJson.getJSONObject("cardInfo");
    assertEquals("Q&A 7+1", cardInfo.getString("cardnum"));
    assertEquals(3, cardInfo.getJSONObject("extra").getInt("room"));
    assertEquals(EXPECTED, answers(result));
  }

  @Test
  public void typeTwoRecognizerReadsBottomCode() throws Exception {
    // Type 2 sheets carry the code at the bottom of the card.
    Result result = recognize(photo("[7250, 2]", true, 0), 2);
    assertEquals(0, code(result));
    assertEquals(EXPECTED, answers(result));
  }

  @Test
  public void refusesCardOfOtherType() throws Exception {
    assertEquals(12, code(recognize(photo("[7250, 2]", true, 0), 1)));
    assertEquals(11, code(recognize(photo("[7201, 1]", false, 0), 2)));
    // 7270 has no layout file yet gets 10, unlike the unknown 7999 which gets 6.
    assertEquals(10, code(recognize(photo("[7270, 3]", false, 0), 1)));
    // card numbers up to 7044 are checked by the layout's card.belong
    assertEquals(12, code(recognize(photo("[7021, 1]", false, 0), 1)));
  }

  @Test
  public void refusesMissingArgumentsAndImages() throws Exception {
    BinaryGridReader reader = new BinaryGridReader();
    // A null path and an empty key are both expected to give code 1.
    assertEquals(1, code(new AnswerSheetRecognizer(reader, KEY, stub.url, 1).recognizeFile(null)));
    assertEquals(1, code(new AnswerSheetRecognizer(reader, "", stub.url, 1)
        .recognizeBytes(photo("[7201, 1]", false, 0))));
    // A missing file and bytes that are not an image both give code 2.
    assertEquals(2, code(new AnswerSheetRecognizer(reader, KEY, stub.url, 1)
        .recognizeFile("/no/such/photo.jpg")));
    assertEquals(2, code(recognize("not an image".getBytes(), 1)));
  }

  @Test
  public void refusesPhotoWithoutSheetOrCode() throws Exception {
    // A plain gray 1500x2000 image with no sheet in it.
    Mat desk = new Mat(2000, 1500, CvType.CV_8UC3, new Scalar(80, 85, 90));
    assertEquals(3, code(new AnswerSheetRecognizer(new BinaryGridReader(), KEY, stub.url, 1)
        .recognize(desk)));
    // A sheet whose code is empty gives 4.
    assertEquals(4, code(recognize(photo("", false, 0), 1)));
  }

  @Test
  public void refusesBadOrUnknownCards() throws Exception {
    // A code with one number gives 5, an unknown card gives 6, and card 7280, whose recognizerNo
    // is 1005, gives 8.
    assertEquals(5, code(recognize(photo("[7100]", false, 0), 1)));
    assertEquals(6, code(recognize(photo("[7999, 1]", false, 0), 1)));
    assertEquals(6, code(new AnswerSheetRecognizer(new BinaryGridReader(), "wrong", stub.url, 1)
        .recognizeBytes(photo("[7290, 1]", false, 0))));
    assertEquals(8, code(recognize(photo("[7280, 1]", false, 0), 1)));
  }

  @Test
  public void refusesBlurredPhotoAndSendsNextSheetsOwnCard() throws Exception {
    AnswerSheetRecognizer recognizer = new AnswerSheetRecognizer(new BinaryGridReader(), KEY,
        stub.url, 1);
    // Blur 3 gets code 7. The same recognizer then reads CD-34, which has no extra file, so a
    // missing extra shows nothing from 7203 carried over.
    assertEquals(7, code(recognizer.recognizeBytes(photo("[7203, 1]", false, 3))));
    JSONObject cardInfo = recognizer.recognizeBytes(photo("CD-34", false, 0)).resultJson
        .getJSONObject("cardInfo");
    assertEquals("CD-34", cardInfo.getString("cardnum"));
    assertFalse(cardInfo.has("extra"));
  }
}
