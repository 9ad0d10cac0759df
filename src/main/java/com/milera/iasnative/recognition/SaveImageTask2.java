package com.milera.iasnative.recognition;

import java.io.File;

import org.opencv.core.Mat;

/**
 * Saves one answer-area crop with the recognizer's reader and then frees it.
 */
class SaveImageTask2 implements Runnable {
  final File imageFile;
  final Mat image;
  final AnswerSheetRecognizer2 recognizer;

  SaveImageTask2(AnswerSheetRecognizer2 recognizer, Mat image, File imageFile) {
    this.recognizer = recognizer;
    this.image = image;
    this.imageFile = imageFile;
  }

  @Override
  public void run() {
    // 保存图片
    recognizer.binarizer.saveImage(image, imageFile);
    image.release();// 释放图像数据
  }
}
