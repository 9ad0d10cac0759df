/*
 * Command-line entry that loads the OpenCV native library, builds a recognizer from the second and
 * third arguments plus an optional fourth (default 1), recognizes the file named by the first
 * argument and prints resultJson indented by 2.
 */
package com.milera.iasnative;

import com.milera.iasnative.entity.Result;
import com.milera.iasnative.image.BinaryGridReader;
import com.milera.iasnative.recognition.AnswerSheetRecognizer;

/**
 * 示例: 识别一张答题卡照片
 * 参数: 图片路径 会话密钥 服务器地址 [卡片类型 1 课堂 2 学堂]
 */
public class Example {
  public static void main(String[] args) {
    // The native library must be loaded before any OpenCV Mat is created.
    nu.pattern.OpenCV.loadLocally();
    BinaryGridReader reader = new BinaryGridReader();
    int sheetType = args.length > 3 ? Integer.parseInt(args[3]) : 1;
    AnswerSheetRecognizer recognizer =
        new AnswerSheetRecognizer(reader, args[1], args[2], sheetType);
    Result result = recognizer.recognizeFile(args[0]);
    System.out.println(result.resultJson.toString(2));
  }
}
