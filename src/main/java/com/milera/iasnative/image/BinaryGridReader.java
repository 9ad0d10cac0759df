/*
 * Wraps OpenCV image loading, saving and binary-pixel access, and decodes QR codes with ZXing.
 * Both loaders shrink an image to fit inside w by h, keeping its aspect ratio, and never enlarge
 * it. toGrid and readCode copy pixels row by row through one helper that clones a non-continuous
 * Mat first.
 */
package com.milera.iasnative.image;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * 图片读写, 二值图的像素读取, 二维码解码
 */
public class BinaryGridReader {

  /**
   * 加载图片, 大于 w x h 时按比例缩小
   *
   * @return 文件不存在时为null
   */
  public Mat loadImage(String path, int w, int h) {
    // Only an existing regular file is read; an unreadable one still yields an empty Mat from
    // imread.
    if (!new File(path).isFile()) {
      return null;
    }
    return fit(Highgui.imread(path), w, h);
  }

  /**
   * 解码图片数据, 大于 w x h 时按比例缩小
   *
   * @return 不是图片时为空Mat
   */
  public Mat loadImage(byte[] data, int w, int h) {
    return fit(Highgui.imdecode(new MatOfByte(data), Highgui.CV_LOAD_IMAGE_COLOR), w, h);
  }

  private Mat fit(Mat image, int w, int h) {
    // The smaller ratio keeps the whole image inside w by h. Example: 3480 by 4640 into 1740 by
    // 2320 gives 0.5 and halves both sides; an empty Mat skips the resize.
    double k = Math.min((double) w / image.width(), (double) h / image.height());
    if (!image.empty() && k < 1) {
      Imgproc.resize(image, image, new Size(), k, k, Imgproc.INTER_AREA);
    }
    return image;
  }

  /**
   * 保存图片, 格式由文件名决定 (.jpg)
   */
  public void saveImage(Mat image, File file) {
    Highgui.imwrite(file.getPath(), image);
  }

  /**
   * 二值图中黑点的数量
   */
  public int countDarkPixels(Mat binary) {
    // Nonzero pixels are white, so dark pixels are the total minus them.
    return binary.rows() * binary.cols() - Core.countNonZero(binary);
  }

  /**
   * 二值图转为 grid[y][x], 0 为黑
   */
  public int[][] toGrid(Mat binary) {
    byte[] data = bytes(binary);
    int[][] grid = new int[binary.rows()][binary.cols()];
    for (int y = 0; y < binary.rows(); y++) {
      for (int x = 0; x < binary.cols(); x++) {
        // The mask turns signed bytes into 0 to 255.
        grid[y][x] = data[y * binary.cols() + x] & 0xff;
      }
    }
    return grid;
  }

  /** 单通道图片的像素, 逐行 */
  private static byte[] bytes(Mat m) {
    // Sized for one byte per pixel, so the Mat must be single-channel 8-bit.
    byte[] data = new byte[m.rows() * m.cols()];
    (m.isContinuous() ? m : m.clone()).get(0, 0, data);
    return data;
  }

  /**
   * 读取二维码
   *
   * @return 没有找到时为null
   */
  public Result readCode(Mat image) {
    // A colour image is converted to gray, and a single-channel image is used as it is.
    Mat gray = image;
    if (gray.channels() != 1) {
      gray = new Mat();
      Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);
    }
    if (gray.empty()) {
      return null;
    }
    // The gray bytes serve as the luminance plane, covering the whole image.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes(gray), gray.cols(),
        gray.rows(), 0, 0, gray.cols(), gray.rows(), false);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // TRY_HARDER trades speed for a more thorough search.
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    try {
      return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
    } catch (ReaderException e) {
      return null;
    }
  }
}
