/*
 * Straightens a photographed answer sheet and reads its QR code. locateSheet must run first:
 * correctPerspective grays and downscales the image, thresholds it, finds four corners (retrying
 * after erode and dilate), picks the A3 or A4 target size from the dark counts in the corner
 * windows and warps the full-size image. sampleCorners then fills cornerValues, which
 * orientUpright reads to turn the sheet 180 degrees when the top holds the darkest corner. The
 * result replaces the image field, which decode then searches for the QR code, trying the side or
 * the bottom location first according to sheetType.
 */
package com.milera.iasnative.recognition;

import com.google.zxing.Result;
import com.milera.iasnative.AppConfig;
import com.milera.iasnative.image.BinaryGridReader;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 答题卡检测器
 */
public class SheetDetector {

  private BinaryGridReader imageLoader;

  /**
   * Warp targets: type 1 sheets go to 1200x1700, type 2 to 800x1200; isA3Sheet and the decode
   * regions work on these corrected images.
   */
  public static final Size a3Size = new Size(1200, 1700);
  public static final Size a4Size = new Size(800, 1200);//800*1200

  /**
   * Holds the input until locateSheet succeeds, then the corrected, upright sheet;
   * correctPerspective grays it in place.
   */
  private Mat image;// 原始图片

  /**
   * Only 1 leads decode to try decodeSheet first; any other value tries the bottom region first.
   */
  private int sheetType = 1;// 1 课堂 2 学堂

  /**
   * 左上 右上 右下 左下
   */
  private List<Integer> cornerValues = new ArrayList<>();

  /**
   * 构造
   * @param image 图片
   * @param imageLoader 图片读取器
   * @param sheetType 卡片类型
   */
  public SheetDetector(Mat image, BinaryGridReader imageLoader,int sheetType) {
    this.imageLoader = imageLoader;
    this.image = image;
    this.sheetType = sheetType;
  }


  /**
   * 获取列表最大值
   * @param list List<Integer>
   * @return 最大值
   */
  private int maxValue(List<Integer> list) {
    // Starts at 0, so an empty list or all-zero counts give 0; callers test by equality, so any
    // corner tied for the maximum matches.
    int max = 0;
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) > max) {
        max = list.get(i);
      }
    }
    return max;
  }

  /**
   * 判断答题卡类型
   * @param image 图片
   * @param corners 4个角点
   * @return 1 A3 2 A4;
   */
  private int detectSheetType(Mat image, List<Point> corners){

    // isA3Corners decides which diagonal pair of corners is checked below.
    boolean isA3 = ImageOps.isA3Corners(corners);
    // 取出四个点
    Point a = corners.get(0);
    Point b = corners.get(1);
    Point c = corners.get(2);
    Point d = corners.get(3);

    // 答题卡大小
    int widthL = (int) ImageOps.distance(a, d);
    int widthR = (int) ImageOps.distance(b, c);
    int height1 = (int) ImageOps.distance(a, b);
    int height2 = (int) ImageOps.distance(c, d);
    // The sum is divided as integers before scaling: sides 800, 800, 1200 and 1200 average to 1000
    // and give a 25 px window.
    int width = (int) (((widthL + widthR + height1 + height2) / 4) * 0.025);
    System.out.println("width=" + width);


    List<Integer> darkCounts = new ArrayList<>();
    // 利用开孔标识
    Mat t1 = ImageOps.cropSquare(image, (int) a.x, (int) a.y, width, width);
    Mat t2 = ImageOps.cropSquare(image, (int) b.x - width, (int) b.y, width, width);
    Mat t3 = ImageOps.cropSquare(image, (int) c.x - width, (int) c.y - width, width, width);
    Mat t4 = ImageOps.cropSquare(image, (int) d.x, (int) d.y - width, width, width);


    // 全部二值化
    ImageOps.binarize(t1);
    ImageOps.binarize(t2);
    ImageOps.binarize(t3);
    ImageOps.binarize(t4);

    // 记录了各个象限开孔的点数
    darkCounts.add(imageLoader.countDarkPixels(t1));
    darkCounts.add(imageLoader.countDarkPixels(t2));
    darkCounts.add(imageLoader.countDarkPixels(t3));
    darkCounts.add(imageLoader.countDarkPixels(t4));


    int nMax = maxValue(darkCounts);
    // The maximum on corner 0 or 2 when isA3Corners holds, or on corner 1 or 3 otherwise, gives
    // type 1 (a3Size); every other case gives type 2.
    if(isA3){
      if(darkCounts.get(0) == nMax||darkCounts.get(2)==nMax){
        System.out.println("A3答题卡");
        return 1;
      }
    }else{
      if(darkCounts.get(1) == nMax||darkCounts.get(3)==nMax){
        System.out.println("A3答题卡");
        return 1;
      }
    }
    System.out.println("A4答题卡");
    return 2;// A4答题卡

  }

  /**
   * 四点采样，
   * 左上角(0,0) 右上角(w,0) 右下角(w,h) 左下角(0,h)
   * 
   * @param image 图片
   * @param size 采样大小
   */
  private List<Integer> sampleCorners(Mat image, int size) {
    // Counts come in the order top-left, top-right, bottom-right, bottom-left, which is the order
    // orientUpright reads; each window is size x size at the image's own corners.
    List<Integer> darkCounts = new ArrayList<>();
    Mat leftTop = ImageOps.cropSquare(image, 0, 0, size, size);
    Mat rightTop = ImageOps.cropSquare(image, image.width() - size, 0, size, size);
    Mat rightBottom =
        ImageOps.cropSquare(image, image.width() - size, image.height() - size, size, size);
    Mat leftBottom = ImageOps.cropSquare(image, 0, image.height() - size, size, size);


    // 全部二值化
    ImageOps.binarize(leftTop);
    ImageOps.binarize(rightTop);
    ImageOps.binarize(rightBottom);
    ImageOps.binarize(leftBottom);

    // 记录了各个象限开孔的点数
    darkCounts.add(imageLoader.countDarkPixels(leftTop));
    darkCounts.add(imageLoader.countDarkPixels(rightTop));
    darkCounts.add(imageLoader.countDarkPixels(rightBottom));
    darkCounts.add(imageLoader.countDarkPixels(leftBottom));
    return darkCounts;
  }

  /**
   * 某一角点大于指定值
   * 
   * @param value 比较值
   */
  private boolean anyCornerAbove(int value) {
    // Strictly greater; an empty list gives false.
    boolean result = false;
    for (int i = 0; i < cornerValues.size(); i++) {
      if (cornerValues.get(i) > value) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /**
   * 调整至矫正方向
   * 
   * @param image 图片
   */
  private Mat orientUpright(Mat image) {
    Mat result = image;
    // Indices 0 and 1 are the top corners; if either equals the maximum the sheet is rotated 180
    // degrees, so a tie between top and bottom also rotates.
    int value = maxValue(cornerValues);
    if (cornerValues.get(0) == value || cornerValues.get(1) == value) {
      // 上面有开孔 翻转180度
      result = ImageOps.rotate(result, 180);
    }
    return result;
  }

  /**
   * 调整指定值为标准比率
   * 
   * @param value 需要调整的值
   */
  public double normalizeScale(double value) {

    // Divides by the shorter side and floors to two decimals: 900 on a 1920x2560 image gives
    // 0.46875, formatted as 0.46.
    double k = value / Math.min(image.width(), image.height());
    // Root-locale symbols keep the decimal point that parseDouble below expects.
    DecimalFormat df = new DecimalFormat("#,##0.###",
        DecimalFormatSymbols.getInstance(Locale.ROOT));
    // 设置保留位数
    df.setMaximumFractionDigits(2);
    // A grouping size of 0 keeps separators out of the text for values of 1000 or more.
    df.setGroupingSize(0);
    // 设置舍入模式
    df.setRoundingMode(RoundingMode.FLOOR);
    return Double.parseDouble(df.format(k));
  }

  /**
   * 获取解码
   * 
   * @param image 图片
   */
  public Result decodeSheet(Mat image) {
    Result result;

    Mat code;
    // When isA3Sheet holds, the right-edge region is tried first (x from 80%, y from 10%, 18%
    // high; 960, 170, 235x306 on a 1200x1700 sheet), enlarged and rotated; otherwise the top band
    // at 10% to 55% of the width comes first. The first region is retried binarized and then
    // thresholded at 70; the other region gets one plain attempt.
    if (isA3Sheet(image)) {
      System.out.println("isA3");
      Rect rect =
          new Rect((int) (image.width() * 0.8), (int) (image.height() * 0.1),
              (int) (image.width() * 0.2) - 5, (int) (image.height() * 0.18));
      code = ImageOps.crop(image, rect);
      code = ImageOps.enlarge(code, 2.0);// 放大
      code = ImageOps.rotate(code, 270);// 旋转90度
      result = imageLoader.readCode(code);
      if (result == null) {
        // 取副本
        Mat clone = code.clone();
        // 方式1 二值化
        ImageOps.binarize(clone);
        result = imageLoader.readCode(clone);
      }

      if (result == null) {
        // 方式2 手动阀值
        ImageOps.threshold(code, 70);
        result = imageLoader.readCode(code);
      }


      // 方式3 尝试另一位置的二维码
      if (result == null) {
        rect =
            new Rect((int) (image.width() * 0.1), 10, (int) (image.width() * 0.45),
                (int) (image.height() * 0.17));


        code = ImageOps.crop(image, rect);
        code = ImageOps.enlarge(code, 2.0);// 放大
        result = imageLoader.readCode(code);
      }
    } else {
      System.out.println("isA4");
      Rect rect =
          new Rect((int) (image.width() * 0.1), 10, (int) (image.width() * 0.45),
              (int) (image.height() * 0.17));
      code = ImageOps.crop(image, rect);
      code = ImageOps.enlarge(code, 2.0);// 放大
      result = imageLoader.readCode(code);



      if (result == null) {
        // 取副本
        Mat clone = code.clone();
        // 方式1 二值化
        ImageOps.binarize(clone);
        result = imageLoader.readCode(clone);
      }

      if (result == null) {
        // 方式2 手动阀值
        ImageOps.threshold(code, 70);
        result = imageLoader.readCode(code);
      }

      // 方式3 尝试另一位置的二维码
      if (result == null) {
        rect =
            new Rect((int) (image.width() * 0.8), (int) (image.height() * 0.1),
                (int) (image.width() * 0.2) - 5, (int) (image.height() * 0.18));

        code = ImageOps.crop(image, rect);
        code = ImageOps.enlarge(code, 2.0);// 放大
        code = ImageOps.rotate(code, 270);// 旋转90度
        result = imageLoader.readCode(code);
      }


    }
    return result;
  }


  /**
   * 定位答题卡: 校正到标准图片, 检查四个角的开孔,
   * 开孔在上方时翻转180度
   */
  public boolean locateSheet() {
    boolean result = false;
    // Fails when four corners are not found, or when no 30x30 corner window has more than 225 dark
    // pixels; the field then keeps the grayed input.
    Mat image = correctPerspective();
    if (image != null) {
      // 获取四个角的采样值
      cornerValues = sampleCorners(image, 30);
      if (anyCornerAbove(225)) {
        // 有角点大于225个点
        this.image = orientUpright(image);
        result = true;
      }
    }
    return result;
  }

  /**
   * 读取底部区域的二维码
   * 
   * @param source 图片
   */
  public Result decodeBottomCode(Mat source) {

    // Searches the bottom 20% of the height across the left 60% of the width with no retries:
    // 800x1200 gives (0, 960, 480x240).
    Rect rect =
        new Rect(0, (int) (source.height() * 0.8), (int) (source.width() * 0.6),
            (int) (source.height() * 0.2));
    Mat code = ImageOps.crop(source, rect);

    // 尝试直接分析
    Result result = imageLoader.readCode(code);
    return result;
  }

  /**
   * Before a successful locateSheet this returns the input image.
   */
  public Mat getImage() {
    return image;
  }

  /**
   * 矫正答题卡
   * 
   * @return 矫正后的图片 如果指定图片不能矫正或有错误，则返回null
   */
  public Mat correctPerspective() {

    long t = System.currentTimeMillis();
    Mat corrected = null;
    Mat image = new Mat();
    // 灰化
    if (this.image.channels() != 1) {// 灰化
      Imgproc.cvtColor(this.image, this.image, Imgproc.COLOR_BGRA2GRAY, 1);
    }

    // 预处理
    double k = AppConfig.paperType==2?normalizeScale(1000):normalizeScale(900);
    if (k < 1.0) {
      ImageOps.scaleDown(this.image, image, k);
    } else {
      // With k at 1 the full image is searched and the corner coordinates need no rescaling.
      k = 1.0;// 可能为inf
      image = this.image;
    }

    // 基于自适应二值化
    Mat detected = new Mat();
    if (image.channels() != 1) {// 灰化
      Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2GRAY, 1);
    }
    ImageOps.adaptiveThreshold(image, detected, 45, 14);
    System.out.println(image.width() + "," + image.height() + " 预处理耗时:"
        + (System.currentTimeMillis() - t));
    List<Point> corners = ImageOps.findFourCorners(detected);
    System.out.println("findFourCorners:" + (System.currentTimeMillis() - t));
    // 尝试开运算后再查找
    if (corners.size() != 4) {
      int width = image.height() > image.width() ? (int) (image.height() * 0.006)
          : (int) (image.width() * 0.006);
      System.out.println("kSize=" + width);
      Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(width, width));
      Imgproc.erode(detected, detected, kernel);// 腐蚀
      Imgproc.dilate(detected, detected, kernel);// 膨胀
      corners = ImageOps.findFourCorners(detected);
      System.out.println("findFourCorners2:" + (System.currentTimeMillis() - t));
    }

    // 四个点
    if (corners.size() == 4) {
      // 排序
      corners = ImageOps.sortCorners(corners);
      int szType = detectSheetType(image,corners);
      
      Size standard = szType==1 ? a3Size : a4Size;
      // 还原到原图尺寸
      for (int i = 0; i < corners.size(); i++) {
        Point p = corners.get(i);
        p.x = Math.round(p.x / k);
        p.y = Math.round(p.y / k);
      }
      // The warp uses the full-resolution gray image, not the thresholded one.
      corrected = ImageOps.warp(this.image, corners, standard);
      System.out.println("校正耗时:" + (System.currentTimeMillis() - t));
    }

    return corrected;
  }

  /**
   * 指定答题卡是否为A3样式
   * 
   * @param source 图片
   */
  public boolean isA3Sheet(Mat source) {
    boolean result = false;
    if (source != null) {

      // Compares the bottom-left and bottom-right 30x30 windows after binarizing; true only when
      // the left window is strictly darker, and a null source gives false.
      Mat leftCorner = ImageOps.cropSquare(source, 0, source.height() - 30, 30, 30);
      Mat rightCorner = ImageOps.cropSquare(source, source.width() - 30, source.height() - 30, 30, 30);
      ImageOps.binarize(leftCorner);
      ImageOps.binarize(rightCorner);

      System.out.println(imageLoader.countDarkPixels(leftCorner));
      System.out.println(imageLoader.countDarkPixels(rightCorner));
      result = imageLoader.countDarkPixels(leftCorner) > imageLoader.countDarkPixels(rightCorner);
    }
    return result;
  }

  /**
   * 读取答题卡二维码
   */
  public Result decode() {
    Result result;
    // Type 1 tries decodeSheet and then the bottom region; any other type reverses the order. Null
    // when both fail, which recognizeSheet reports as error 4.
    if(this.sheetType == 1){
      result = decodeSheet(this.image);
      if (result == null) {
        result = decodeBottomCode(this.image);
      }
    }else{
      result = decodeBottomCode(this.image);
      if (result == null) {
        result = decodeSheet(this.image);
      }
    }
    return result;
  }
}
