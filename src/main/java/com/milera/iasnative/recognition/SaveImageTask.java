/*
 * Executor job that writes the recognizer's image field, read when the task runs, to the given
 * file and then releases that image.
 */
package com.milera.iasnative.recognition;

import java.io.File;

class SaveImageTask implements Runnable {
  final File imageFile;
  final AnswerSheetRecognizer recognizer;

  SaveImageTask(AnswerSheetRecognizer recognizer, File imageFile) {
    this.recognizer = recognizer;
    this.imageFile = imageFile;
  }

  @Override
  public void run() {
    // 保存图片
    recognizer.imageLoader.saveImage(recognizer.image, imageFile);
    recognizer.releaseImage();// 释放图像数据
  }
}
