/*
 * OpenCV helpers for reading photographed answer sheets: cropping, thresholding, resizing and
 * rotating images, finding and ordering a sheet's four corners, perspective correction, a
 * sharpness score, and searches over binary int grids. findFourCorners expects an image where ink
 * is black. The corners it returns, once put in sortCorners order (top-left, top-right,
 * bottom-right, bottom-left), are the input isA3Corners and warp expect. Methods marked in-place
 * overwrite their argument; findPixels also rewrites the caller's Rect. No state is shared between
 * calls.
 */
package com.milera.iasnative.recognition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 图像处理工具
 */
public class ImageOps {

  /**
   * 裁剪出矩形在图片内的部分 (副本)
   */
  public static Mat crop(Mat image, Rect rect) {
    // For a 100x80 image and rect (90,70,20,20), clip gives (90,70,10,10). A rect wholly outside
    // the image clips to a zero or negative size, and an empty Mat is returned.
    Rect r = clip(rect, image.width(), image.height());
    if (r.width <= 0 || r.height <= 0) {
      return new Mat();
    }
    // submat is only a view into image, so clone gives the caller pixels that later changes to
    // image cannot affect.
    return image.submat(r).clone();
  }

  /**
   * Builds the Rect from the four ints and crops exactly as crop does; w and h are used as given.
   */
  public static Mat cropSquare(Mat image, int x, int y, int w, int h) {
    return crop(image, new Rect(x, y, w, h));
  }

  /**
   * Intersects rect with the image area by clamping its left/top edges to 0 and its right/bottom
   * edges to the size. For example, (-5,10,20,5) in 100x100 becomes (0,10,15,5). With no overlap
   * the width or height comes out zero or negative, so callers must check it.
   */
  private static Rect clip(Rect rect, int width, int height) {
    int x = Math.max(0, rect.x);
    int y = Math.max(0, rect.y);
    int right = Math.min(width, rect.x + rect.width);
    int bottom = Math.min(height, rect.y + rect.height);
    return new Rect(x, y, right - x, bottom - y);
  }

  /**
   * 自动阈值二值化 (原地). 明暗差很小的区域不分割, 按中间灰度判定
   */
  public static void binarize(Mat image) {
    Core.MinMaxLocResult mm = Core.minMaxLoc(image);
    // A patch spanning gray 100..150 has range 50, which is under 64, so it is cut at 127. Pixels
    // above 127 turn white and the rest turn black.
    if (mm.maxVal - mm.minVal < 64) {
      threshold(image, 127);
    } else {
      // With THRESH_OTSU the given threshold 0 is ignored and Otsu's method picks one from the
      // histogram; this needs an 8-bit single-channel image.
      Imgproc.threshold(image, image, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
    }
  }

  /**
   * 固定阈值二值化 (原地)
   */
  public static void threshold(Mat image, int level) {
    // Pixels strictly greater than level become 255; all others become 0.
    Imgproc.threshold(image, image, level, 255, Imgproc.THRESH_BINARY);
  }

  /**
   * 自适应二值化, 墨迹为黑
   */
  public static void adaptiveThreshold(Mat src, Mat dst, int blockSize, double c) {
    // Each pixel is compared with the mean of its blockSize x blockSize neighbourhood minus c;
    // blockSize must be odd and above 1.
    Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
        Imgproc.THRESH_BINARY, blockSize, c);
  }

  public static void blur(Mat image, int size) {
    Imgproc.blur(image, image, new Size(size, size));
  }

  public static void scaleDown(Mat src, Mat dst, double k) {
    // The empty Size lets k set both output dimensions; INTER_AREA averages source pixels when
    // shrinking.
    Imgproc.resize(src, dst, new Size(), k, k, Imgproc.INTER_AREA);
  }

  public static Mat enlarge(Mat image, double factor) {
    Mat result = new Mat();
    Imgproc.resize(image, result, new Size(), factor, factor, Imgproc.INTER_LINEAR);
    return result;
  }

  /**
   * 逆时针旋转90, 180或270度 (270即顺时针90度)
   */
  public static Mat rotate(Mat image, int degrees) {
    Mat result = new Mat();
    // Transpose, then flip about the x-axis, turns the image counterclockwise: the top-right pixel
    // ends up top-left and a 2x3 image becomes 3x2.
    if (degrees == 90) {
      Core.transpose(image, result);
      Core.flip(result, result, 0);
    } else if (degrees == 180) {
      // Flip code -1 mirrors both axes, which equals a 180 degree turn.
      Core.flip(image, result, -1);
    } else if (degrees == 270) {
      // Transpose, then flip about the y-axis, turns the image clockwise.
      Core.transpose(image, result);
      Core.flip(result, result, 1);
    } else {
      // Any other angle returns an unrotated copy, so the caller always gets a new Mat.
      result = image.clone();
    }
    return result;
  }

  /**
   * 在自适应二值化的图片上找答题卡的四个角. 纸边外侧的桌面在自适应二值化后是一圈黑边,
   * 答题卡就是被它围住的最大白色区域 (不接触图片边缘). 没有答题卡时返回的点数不是4
   */
  public static List<Point> findFourCorners(Mat binary) {
    Mat ink = new Mat();
    // findContours traces non-zero pixels, so inverting makes the black ink the traced foreground.
    Core.bitwise_not(binary, ink);
    List<MatOfPoint> contours = new ArrayList<>();
    Mat hierarchy = new Mat();
    // RETR_CCOMP gives two levels: outer ink boundaries and the holes inside them. Hierarchy entry
    // i is [next, previous, first child, parent], so the white sheet region inside the black desk
    // ring is a hole with parent >= 0.
    Imgproc.findContours(ink, contours, hierarchy, Imgproc.RETR_CCOMP,
        Imgproc.CHAIN_APPROX_SIMPLE);
    List<Point> corners = new ArrayList<>();
    // 答题卡至少占图片的十分之一
    double maxArea = binary.width() * binary.height() * 0.1;
    // maxArea starts as the 10% floor (300000 for 1500x2000) and is raised to each accepted area.
    // The largest qualifying region wins, and on a tie the first one is kept.
    for (int i = 0; i < contours.size(); i++) {
      Rect bounds = Imgproc.boundingRect(contours.get(i));
      // 只取墨迹围住的区域 (有父轮廓), 不接触图片边缘
      if (hierarchy.get(0, i)[3] < 0 || bounds.x <= 1 || bounds.y <= 1
          || bounds.x + bounds.width >= binary.width() - 1
          || bounds.y + bounds.height >= binary.height() - 1) {
        continue;
      }
      double area = Imgproc.contourArea(contours.get(i));
      if (area > maxArea) {
        maxArea = area;
        MatOfPoint2f curve = new MatOfPoint2f(contours.get(i).toArray());
        MatOfPoint2f approx = new MatOfPoint2f();
        // The tolerance is 2% of the perimeter, 120 px for a 6000 px outline, so slightly bent
        // sheet edges collapse to four vertices. Other shapes can give another count.
        Imgproc.approxPolyDP(curve, approx, Imgproc.arcLength(curve, true) * 0.02, true);
        corners = new ArrayList<>(approx.toList());
      }
    }
    // Empty when no region passed the filters.
    return corners;
  }

  /**
   * 排序为 左上 右上 右下 左下
   */
  public static List<Point> sortCorners(List<Point> corners) {
    // The top-left corner minimizes x+y and bottom-right maximizes it; top-right minimizes y-x and
    // bottom-left minimizes x-y. For (10,10),(100,12),(98,150),(8,148) this gives
    // (10,10),(100,12),(98,150),(8,148) in that order.
    Point tl = min(corners, p -> p.x + p.y);
    Point br = min(corners, p -> -p.x - p.y);
    Point tr = min(corners, p -> p.y - p.x);
    Point bl = min(corners, p -> p.x - p.y);
    return new ArrayList<>(Arrays.asList(tl, tr, br, bl));
  }

  private static Point min(List<Point> points, java.util.function.ToDoubleFunction<Point> key) {
    // On an empty list, get() throws NoSuchElementException.
    return points.stream().min(Comparator.comparingDouble(key)).get();
  }

  /**
   * 按排好序的四个角判断答题卡是否横放 (宽大于高)
   */
  public static boolean isA3Corners(List<Point> corners) {
    // Needs four points in sortCorners order. Top plus bottom edges of 400+400 against sides of
    // 300+300 gives true.
    return distance(corners.get(0), corners.get(1)) + distance(corners.get(3), corners.get(2))
        > distance(corners.get(0), corners.get(3)) + distance(corners.get(1), corners.get(2));
  }

  public static double distance(Point p, Point q) {
    return Math.hypot(p.x - q.x, p.y - q.y);
  }

  /**
   * 透视校正: 四个角 (左上 右上 右下 左下) 映射到 size 的四个角
   */
  public static Mat warp(Mat image, List<Point> corners, Size size) {
    // Source and destination points pair up by position, so corners must be in the same order as
    // the four size corners.
    MatOfPoint2f from = new MatOfPoint2f(corners.toArray(new Point[0]));
    MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(size.width, 0),
        new Point(size.width, size.height), new Point(0, size.height));
    Mat result = new Mat();
    Imgproc.warpPerspective(image, result, Imgproc.getPerspectiveTransform(from, to), size);
    return result;
  }

  /**
   * 清晰度: 轻微平滑后拉普拉斯响应的方差, 越清晰越大
   */
  public static int measureClarity(Mat gray) {
    Mat smooth = new Mat();
    Imgproc.GaussianBlur(gray, smooth, new Size(3, 3), 0);
    Mat laplacian = new Mat();
    // CV_64F keeps the negative Laplacian responses that an 8-bit result would clip.
    Imgproc.Laplacian(smooth, laplacian, CvType.CV_64F);
    MatOfDouble mean = new MatOfDouble();
    MatOfDouble stddev = new MatOfDouble();
    Core.meanStdDev(laplacian, mean, stddev);
    double s = stddev.get(0, 0)[0];
    // Variance is stddev squared, truncated: stddev 12.5 gives 156.
    return (int) (s * s);
  }

  /**
   * 矩形内值为 value 的点. 矩形 (原地) 向仍有这种点的边扩展 step 像素,
   * 不超过 maxWidth x maxHeight; step 为0时不扩展; 限制在 grid 内
   */
  public static List<Point> findPixels(int[][] grid, int value, Rect rect, int maxWidth,
      int maxHeight, int step) {
    // The grid is indexed [y][x] and must have at least one row.
    int height = grid.length;
    int width = grid[0].length;
    Rect r = clip(rect, width, height);
    rect.x = r.x;
    rect.y = r.y;
    rect.width = Math.max(0, r.width);
    rect.height = Math.max(0, r.height);
    boolean grown = step > 0 && rect.width > 0 && rect.height > 0;
    // Each pass tests left, right, top and bottom edges in turn. An edge grows by up to step when
    // its outermost column or row still holds value and the new size stays within the maximum.
    // Passes repeat until none grows. For example, x=10, width 5, step 3 and maxWidth 20 with a
    // hit in column 10 give x=7, width 8.
    while (grown) {
      grown = false;
      // A partial step is not taken: width 18 with step 3 and maxWidth 20 stops growing.
      if (rect.x > 0 && rect.width + step <= maxWidth
          && has(grid, value, rect.x, rect.x, rect.y, rect.y + rect.height - 1)) {
        // Near the border the move is shorter than step: x=1 with step 3 gives x=0 and width+1.
        int x = Math.max(0, rect.x - step);
        rect.width += rect.x - x;
        rect.x = x;
        grown = true;
      }
      // Recomputed here because the left edge may just have moved.
      int right = rect.x + rect.width - 1;
      if (right < width - 1 && rect.width + step <= maxWidth
          && has(grid, value, right, right, rect.y, rect.y + rect.height - 1)) {
        rect.width = Math.min(width - rect.x, rect.width + step);
        grown = true;
      }
      if (rect.y > 0 && rect.height + step <= maxHeight
          && has(grid, value, rect.x, rect.x + rect.width - 1, rect.y, rect.y)) {
        int y = Math.max(0, rect.y - step);
        rect.height += rect.y - y;
        rect.y = y;
        grown = true;
      }
      int bottom = rect.y + rect.height - 1;
      if (bottom < height - 1 && rect.height + step <= maxHeight
          && has(grid, value, rect.x, rect.x + rect.width - 1, bottom, bottom)) {
        rect.height = Math.min(height - rect.y, rect.height + step);
        grown = true;
      }
    }
    List<Point> points = new ArrayList<>();
    // Collects matches row by row, with Point x as the column and y as the row.
    for (int y = rect.y; y < rect.y + rect.height; y++) {
      for (int x = rect.x; x < rect.x + rect.width; x++) {
        if (grid[y][x] == value) {
          points.add(new Point(x, y));
        }
      }
    }
    return points;
  }

  private static boolean has(int[][] grid, int value, int x0, int x1, int y0, int y1) {
    for (int y = y0; y <= y1; y++) {
      for (int x = x0; x <= x1; x++) {
        if (grid[y][x] == value) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 点的平均位置, 没有点时为 (0,0)
   */
  public static Point center(List<Point> points) {
    double x = 0;
    double y = 0;
    for (Point p : points) {
      x += p.x;
      y += p.y;
    }
    // An empty list returns (0,0) instead of dividing by zero.
    return points.isEmpty() ? new Point(0, 0) : new Point(x / points.size(), y / points.size());
  }

  /**
   * 第 x 列从 y 开始的连续黑点的结束位置
   */
  public static Point verticalRunEnd(int[][] grid, int x, int y) {
    // Returns the first row at or after y that is not 0, or grid.length if the run reaches the
    // bottom. The column 0,0,255 from y=0 gives (x,2).
    while (y < grid.length && grid[y][x] == 0) {
      y++;
    }
    return new Point(x, y);
  }

  /**
   * 矩形内 (原地) 暗于 level 的点变黑, 其余变白, 使黑块在二次二值化前更清楚
   */
  public static void prepareRegion(Mat image, Rect rect, int level) {
    Rect r = clip(rect, image.width(), image.height());
    if (r.width > 0 && r.height > 0) {
      // The submat shares image's memory, so thresholding it changes image itself.
      Mat region = image.submat(r);
      Imgproc.threshold(region, region, level, 255, Imgproc.THRESH_BINARY);
    }
  }

  /**
   * 二值图中墨迹 (黑) 的第一个面积在范围内的外轮廓
   *
   * @return 没有时为null
   */
  public static MatOfPoint findContour(Mat binary, int minArea, int maxArea) {
    Mat ink = new Mat();
    Core.bitwise_not(binary, ink);
    List<MatOfPoint> contours = new ArrayList<>();
    // RETR_EXTERNAL keeps only outermost contours, so holes inside ink are never candidates.
    Imgproc.findContours(ink, contours, new Mat(), Imgproc.RETR_EXTERNAL,
        Imgproc.CHAIN_APPROX_SIMPLE);
    // Returns the first contour in findContours order whose area is within the inclusive bounds,
    // not the largest.
    for (MatOfPoint contour : contours) {
      double area = Imgproc.contourArea(contour);
      if (area >= minArea && area <= maxArea) {
        return contour;
      }
    }
    return null;
  }
}
