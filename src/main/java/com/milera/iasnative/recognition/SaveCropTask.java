package com.milera.iasnative.recognition;

import java.io.File;

import org.opencv.core.Mat;

/**
 * Saves one answer-area crop with the reader's image loader and then frees it.
 */
class SaveCropTask implements Runnable {
  final File imageFile;
  final Mat image;
  final AnswerReader reader;

  SaveCropTask(AnswerReader reader, Mat image, File imageFile) {
    this.reader = reader;
    this.image = image;
    this.imageFile = imageFile;
  }

  @Override
  public void run() {
    // 保存图片
    reader.binarizer.saveImage(image, imageFile);
    image.release();// 释放图像数据
  }
}
