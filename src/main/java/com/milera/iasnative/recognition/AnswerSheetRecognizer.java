/*
 * Turns a photo of an answer sheet into a Result. recognizeFile and recognizeBytes load the image
 * at a fixed size, recognize checks it and has SheetDetector straighten it, and recognizeSheet
 * decodes the QR code, gets the card layout (from the static cache or over HTTP), checks card type
 * and clarity, then hands off to recognizeAnswers, which reads the student ID, choices and topics
 * into an Exam and builds the JSON reply. The corrected image, card number, QR text, extra info
 * and clarity score live in fields between these steps, so each call overwrites what the previous
 * sheet left behind. Every failure goes through error(), which releases the image; on success a
 * SaveImageTask on the executor writes the image to disk and then releases it.
 */
package com.milera.iasnative.recognition;

import com.squareup.okhttp.Response;
import com.milera.iasnative.AppConfig;
import com.milera.iasnative.image.BinaryGridReader;
import com.milera.iasnative.util.ExamJsonWriter;
import com.milera.iasnative.util.HttpUtil;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Result;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 答题卡识别类
 */
public class AnswerSheetRecognizer {

  /**
   * The constructor accepts only 1 or 2; any other argument keeps 1. It is compared with the card
   * type in array QR codes and with the layout's belong field, and passed to SheetDetector to
   * order the QR search.
   */
  private int sheetType = 1;//课堂 1   学堂 2    默认课堂

  // 图片加载器
  final BinaryGridReader imageLoader;
  //图片
  Mat image;

  /// 清晰度
  private int blurriness;

  /// 答题卡标识号 卡标识号0 时,靠二维码解析答题卡
  private int cardNumber;
  /// 二维码中的短码
  private String qrText;

  /**
   * Must be non-empty or recognize stops with error 1; it is sent as the ssk query parameter and
   * masked when the URL is logged.
   */
  private String sessionKey = "YOUR_SESSION_KEY";
  /**
   * The constructor replaces this, falling back to the same default when the argument is null or
   * empty.
   */
  private String baseUrl = "http://exam.example";// 默认基础路径

  /**
   * Static, so layouts fetched by one recognizer are reused by every other in the process. Keys
   * are Integer card numbers for array QR codes and String short codes otherwise, so the two kinds
   * never collide; in this class only put is called on it.
   */
  public static Map<Object,JSONObject> cardInfoCache = new HashMap<>();

  /**
   * Created per instance; it runs the image save task and is also handed to AnswerReader.
   */
  private ExecutorService executor;// 保存图片

  /**
   * Reset to null at the start of each QR-decoded sheet and set from data.extra; copied into
   * cardInfo as extra when present.
   */
  private JSONObject extraInfo = null;// 额外信息


  public AnswerSheetRecognizer(BinaryGridReader imageLoader, String sessionKey, String baseUrl,
                               int sheetType) {
    this.imageLoader = imageLoader;
    this.sessionKey = sessionKey;
    if (baseUrl != null && !baseUrl.isEmpty()) {
      this.baseUrl = baseUrl;
    } else {
      this.baseUrl = "http://exam.example";
    }

    if (sheetType == 1 || sheetType == 2) {
      this.sheetType = sheetType;
    }
    // The pool lives until recognizeAnswers shuts it down at the end of a successful read.
    executor = Executors.newCachedThreadPool();
  }


  /**
   * 利用学号评估清晰度
   * 
   * @param image 图片
   * @param cardCode 答题卡代码
   */
  private int measureStudentIdClarity(Mat image, CardCode cardCode) {
    // rect is a copy, so the 9-digit widening below leaves cardCode.studentIDInfo.rect as it is.
    // A card without a student ID region is measured over the whole sheet.
    Rect rect = cardCode.studentIDInfo == null ? new Rect(0, 0, image.width(), image.height())
        : cardCode.studentIDInfo.rect.clone();
    // A 9-digit ID box is widened by 10 px on every side, e.g. (50, 40, 300x200) becomes (40, 30,
    // 320x220).
    if (cardCode.studentIDInfo != null && cardCode.studentIDInfo.total == 9) {
      // 对于9位ID的特殊处理,注意边界
      rect.x -= 10;
      rect.y -= 10;
      rect.width += 20;
      rect.height += 20;
    }
    // The crop is grayed when needed so measureClarity gets one channel; recognizeSheet compares
    // the score with AppConfig.clarityThreshold.
    Mat m = ImageOps.crop(image, rect);
    if (m.channels() != 1) {// 灰化
      Imgproc.cvtColor(m, m, Imgproc.COLOR_BGRA2GRAY, 1);
    }
    return ImageOps.measureClarity(m);
  }

  /**
   * 创建错误结果
   * 
   * @param error 错误码
   * @param message 错误信息
   */
  private Result error(int error, String message) {
    // The Mat in the image field is released before any error result is returned, so callers must
    // not read it afterwards.
    releaseImage();
    return new Result(error, message);
  }

  /**
   * 识别答案
   * 
   * @param cardCode 答题卡代码
   */
  private Result recognizeAnswers(CardCode cardCode) {
    long t = System.currentTimeMillis();
    Result result;
    // 用于实际阅读答案的阅读器
    AnswerReader reader = new AnswerReader(imageLoader, executor);
    Exam exam = new Exam();
    // Stays empty when the card has no student ID region; a region that yields no digits is
    // reported as "0".
    String studentId = "";
    if(cardCode.studentIDInfo != null){
      // A 3-digit ID uses recognizeStudentId; every other length uses the V2 reader.
      if (cardCode.studentIDInfo.total == 3) {
          studentId = reader.recognizeStudentId(image, cardCode.studentIDInfo);
      } else {
          studentId = reader.recognizeStudentIdV2(image, cardCode.studentIDInfo);
      }
      if(studentId.isEmpty()){
          studentId = "0";
      }
    }
      System.out.println("识别学号耗时:" + (System.currentTimeMillis() - t));
    // 识别选择题
    for (int i = 0; i < cardCode.choices.size(); i++) {
      Choice choice = cardCode.choices.get(i);
      List<Exam.ExerciseAnswer> ret = reader.recognizeChoice(image, choice);
      exam.exercises.addAll(ret);
    }
    // 识别题目区域
    for (int i = 0; i < cardCode.topics.size(); i++) {
      exam.exercises.addAll(reader.recognizeTopic(image, cardCode.topics.get(i)));
    }
    try {

      // The file name is appended to imageDir with no separator, so imageDir has to end with one.
      String path = AppConfig.imageDir;
      File target = new File(path);
      if (!target.exists()) {
        target.mkdirs();
      }
      String name = System.currentTimeMillis() + ".jpg";
      File file = new File(path + name);

      // 保存图片
      executor.execute(new SaveImageTask(this, file));

      // cardnum is the numeric card number for array QR codes; for short codes cardNumber was
      // reset to 0, so the raw QR text is stored instead.
      cardCode.cardInfo.put("cardnum", cardNumber > 0 ? cardNumber : qrText);
      if (extraInfo != null) {
        cardCode.cardInfo.put("extra", extraInfo);
      }
      // The Exam is serialized and parsed again so it nests in resultJson as an object rather than
      // a string.
      String examJson = ExamJsonWriter.toJson(exam);
      result = new Result(0, "识别成功");
      JSONObject json = result.resultJson;
      json.put("exam", new JSONObject(examJson));
      json.put("cardInfo", cardCode.cardInfo);
      json.put("studentID", studentId);
      json.put("cardPath", "file://" + file.getAbsolutePath());
      json.put("blurry", blurriness);

      result.exam = exam;
      System.out.println("识别答案总耗时:" + (System.currentTimeMillis() - t));
      // Shutting down lets the queued save run while taking no new tasks; the wait is capped at
      // 500 ms, and the result is returned whether or not the save has finished.
      executor.shutdown();
      try {
        executor.awaitTermination(500, TimeUnit.MILLISECONDS);
        System.out.println("识别和处理答案总耗时:" + (System.currentTimeMillis() - t));
      } catch (InterruptedException e) {}
    } catch (Exception e) {
      e.printStackTrace();
      result = error(7, "答题卡识别失败");
    }

    return result;
  }

  /**
   * 获取答题卡信息
   */
  private JSONObject getCardInfo(int cardNumber) {
    // Returns null on a non-2xx reply or on any exception, including a body that is not JSON;
    // recognizeSheet turns that null into error 6. The card number is appended as digits, so it
    // needs no encoding.
    JSONObject json = null;
    String url = baseUrl + "/index.php?r=esapi/exam/getCardInfo";
    StringBuilder urlBuilder = new StringBuilder(url);
    urlBuilder.append("&").append("app=").append("phone.scanexam");
    urlBuilder.append("&").append("ssk=").append(sessionKey);
    urlBuilder.append("&").append("cardnum=").append(cardNumber);
    // 日志中不输出会话密钥
    System.out.println(urlBuilder.toString().replace("ssk=" + sessionKey, "ssk=***"));
    try {
      Response response = HttpUtil.get(urlBuilder.toString());
      if (response.isSuccessful()) {
        json = new JSONObject(response.body().string());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * 获取答题卡信息
   */
  private JSONObject getCardInfo(String shortCode) {
    // Same request as the card-number variant, but keyed by shortcode, which is URL-encoded
    // because it is raw QR text.
    JSONObject json = null;
    String url = baseUrl + "/index.php?r=esapi/exam/getCardInfo";
    StringBuilder urlBuilder = new StringBuilder(url);
    urlBuilder.append("&").append("app=").append("phone.scanexam");
    urlBuilder.append("&").append("ssk=").append(sessionKey);
    urlBuilder.append("&").append("shortcode=").append(encodeParam(shortCode));
    // 日志中不输出会话密钥
    System.out.println(urlBuilder.toString().replace("ssk=" + sessionKey, "ssk=***"));
    try {
      Response response = HttpUtil.get(urlBuilder.toString());
      if (response.isSuccessful()) {
        json = new JSONObject(response.body().string());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return json;
  }


  /**
   * URL参数编码
   */
  private static String encodeParam(String value) {
    // The JVM always supports UTF-8, so the checked exception is only rethrown unchecked.
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * 识别文件
   * 
   * @param file 文件
   */
  public Result recognizeFile(String file) {

    Result result;
    // A null path is a parameter error (code 1), while a null byte array in recognizeBytes is code
    // 2.
    if (file == null) {
      result = error(1, "参数错误");
    } else {
      long t = System.currentTimeMillis();
      Mat image;
      // 读取图片
      if (AppConfig.paperType == 1) {
        image = imageLoader.loadImage(file, 1740, 2320);
      } else {
        image = imageLoader.loadImage(file, 1920, 2560);
      }

      System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t));

      // This local image is not the field; recognizeSheet stores the corrected sheet in the field.
      result = recognize(image);
      System.out.println("识别总耗时:" + (System.currentTimeMillis() - t));
    }
    return result;
  }

  /**
   * 加载图片
   * 
   * @param image 图片
   */
  public Result recognize(Mat image) {
    // 返回的结果
    Result result = null;
    // 系统参数
    if (sessionKey == null || sessionKey.isEmpty()) {
      result = error(1, "参数错误");
    } else {
      // 没有找到图片
      if (image == null) {
        result = error(2, "未找到图片文件");
      } else {
        // 加载的图片为空
        if (image.width() == 0 || image.height() == 0) {
          result = error(2, "无效的图片文件");
        } else {
          System.out.println("识别图片" + image.width() + "x" + image.height());
          // Only after locateSheet succeeds does the detector hold the corrected, upright sheet
          // that is passed on.
          SheetDetector detector = new SheetDetector(image, imageLoader, sheetType);
          if (!detector.locateSheet()) {
            result = error(3, "无法校正图片");
          } else {
            result = recognizeSheet(detector.getImage(), detector);
          }
        }
      }
    }
    return result;
  }
  

  /**
   * 识别答题卡
   * 
   * @param sheet 答题卡
   */
  public Result recognizeSheet(Mat sheet, SheetDetector detector) {

    // The corrected sheet becomes the shared image used for clarity, answer reading, saving and
    // release.
    image = sheet;
    Result result;
    if (image == null) {
      result = error(2, "未找到图片文件");
    } else {

      long t = System.currentTimeMillis();
      // 识别

      com.google.zxing.Result decodeResult = detector.decode();
      System.out.println("识别二维码耗时: " + (System.currentTimeMillis() - t));

      // 没有识别的结果
      if (decodeResult == null) {
        result = error(4, "未能识别二维码1");
      } else if (decodeResult.getText() == null) {
        result = error(4, "未能识别二维码2");
      } else {
        System.out.println("二维码信息：" + decodeResult.getText());
        t = System.currentTimeMillis();
        JSONObject cardInfo;

        qrText = decodeResult.getText();
        // A short code has no card number, and a card without extra has none: nothing carries
        // over from an earlier sheet.
        cardNumber = 0;
        extraInfo = null;

        // Text starting with [ is read as a JSON array [cardNumber, cardType]; any other text is
        // an old-style short code, used as is.
        if (qrText.startsWith("[")) {
          // 二维码为数组: 第1个元素为答题卡编号, 第2个元素为卡片类型
          try {
            JSONArray jArray = new JSONArray(decodeResult.getText());
            // getInt throws JSONException for a missing or non-numeric element, which ends as
            // error 5.
            int qrCardType = jArray.getInt(1);
            cardNumber = jArray.getInt(0);
            // Only card numbers above 7044 have their QR type checked here: with sheetType 1,
            // [8000, 2] returns error 12, while [7000, 2] goes on to the layout checks.
            if(cardNumber>7044){// 对于升级的最新卡号 添加卡片类型校验
              if (qrCardType != sheetType) {
                if(qrCardType == 1){
                  return error(11, "无法识别课堂答题卡");
                }else if(qrCardType == 2){
                  return error(12, "无法识别学堂答题卡");
                }else{
                  return error(10, "无法识别未知答题卡");
                }
              }
            }

          } catch (JSONException e) {
            e.printStackTrace();
            return error(5, "获取答题卡号失败");
          }
          // 二维码是答题卡编号
          // 检查缓存中是否有
          cardInfo = cardInfoCache.get(cardNumber);
          if (cardInfo == null) {
            cardInfo = getCardInfo(cardNumber);
          } else {
            // 缓存上的答题卡信息
            System.out.println("从缓存拿的答题卡信息");
          }
        } else {// 旧的式样
          cardInfo = cardInfoCache.get(qrText);
          if (cardInfo == null) {
            // 二维码是答题卡的短码
            cardInfo = getCardInfo(qrText);
          } else {
            // 缓存上的答题卡信息
            System.out.println("从缓存拿的答题卡信息");
          }
        }


        // Null can only come from a failed fetch, since only non-null layouts are cached.
        if (cardInfo == null) {
          result = error(6, "获取答题卡信息失败");
        } else {
          try {
            // cardCode is a JSON string inside data and is parsed a second time.
            String cardCodeText = cardInfo.getJSONObject("data").getString("cardCode");
            JSONObject cardCodeJson = new JSONObject(cardCodeText);
            if(cardCodeJson.has("card")){
              JSONObject cardJson = cardCodeJson.getJSONObject("card");
              if(cardJson.has("recognizerNo")) {
                int recognizerNo = cardJson.getInt("recognizerNo");
                // Layouts whose recognizerNo is above 1004 are refused with error 8.
                if (recognizerNo > 1004) {
                  return error(8, "识别器版本过低,无法识别新答题卡");
                }
              }

              // 校验答题卡类型
              int cardType = 1;
              if(cardJson.has("belong")) {
                cardType = cardJson.getInt("belong");
              }
              if (cardType != sheetType) {
                if(cardType == 1){
                  return error(11, "无法识别课堂答题卡");
                }else if(cardType == 2){
                  return error(12, "无法识别学堂答题卡");
                }else{
                  return error(10, "无法识别未知答题卡");
                }
              }
            }

            // 额外的信息
            if(cardInfo.getJSONObject("data").has("extra")){
              extraInfo = cardInfo.getJSONObject("data").getJSONObject("extra");
            }

            // CardCode is built from the whole data object; its cardInfo gives the layout width
            // and height that the image is fitted to.
            CardCode cardCode = new CardCode(cardInfo.getJSONObject("data"));
            int originWidth = cardCode.cardInfo.getInt("width");
            int originHeight = cardCode.cardInfo.getInt("height");
            int width = image.width();
            int height = image.height();
            // 宽度大于高度，但识别的图片高度大于宽度
            if (originWidth > originHeight && width < height) {
              // 需要旋转90度
              image = ImageOps.rotate(image, 270);// 顺时针90度
            }
            // After this, the image has exactly the layout's size, which is the size CardCode
            // regions are read on.
            if (image.width() != originWidth || image.height() != originHeight) {
              // 如果大小不同，则拉伸至原始大小
              Imgproc.resize(image, image, new Size(originWidth, originHeight));
            }

            // 缓存答题卡基本信息
            if (qrText.startsWith("[")) {// 新的样式放卡号
              cardInfoCache.put(cardNumber, cardInfo);
            } else {// 短码
              cardInfoCache.put(qrText, cardInfo);
            }

            System.out.println("获取答题卡信息耗时: " + (System.currentTimeMillis() - t));
            t = System.currentTimeMillis();

            blurriness = measureStudentIdClarity(image, cardCode);
            System.out.println("清晰度:" + blurriness);

            System.out.println("计算清晰度耗时: " + (System.currentTimeMillis() - t));

            // A score below the threshold stops before any answer is read, with error 7 carrying
            // the score.
            if (blurriness < AppConfig.clarityThreshold) {
              result = error(7, "答题卡无法识别,清晰度:" + blurriness);
            } else {
              result = recognizeAnswers(cardCode);
            }
          } catch (Exception e) {
            System.out.println("捕获到了识别异常--------------" + e.getMessage());
            result = error(7, "答题卡识别失败");
          }
        }
      }
    }
    return result;

  }

  /**
   * 识别二进制图片数据
   * 
   * @param content 二进制图片数据
   */
  public Result recognizeBytes(byte[] content) {
    Result result;
    // A null array is error 2; the load sizes match recognizeFile.
    if (content == null) {
      result = error(2, "未找到图片文件");
    } else {
      long t = System.currentTimeMillis();
      Mat image;
      // 读取图片
      if (AppConfig.paperType == 1) {
        image = imageLoader.loadImage(content, 1740, 2320);
      } else {
        image = imageLoader.loadImage(content, 1920, 2560);
      }
      System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t));

      result = recognize(image);
      System.out.println("识别总耗时:" + (System.currentTimeMillis() - t));
    }
    return result;
  }

  /**
   * 释放图片
   */
  public void releaseImage() {
    // Frees the native pixel buffer and hints a GC, but the field still points at the released
    // Mat. It is called from error() and from SaveImageTask on a pool thread.
    if (image != null) {
      image.release();
      System.gc();
    }
  }

}
