package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.image.BinaryGridReader;

import java.util.List;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

/** The image rules the readers and the detector rest on. */
public class ImageOpsTest {
  static {
    nu.pattern.OpenCV.loadLocally();
  }

  /** A white 60x40 grid with a black 20x12 mark at (20, 14). */
  static int[][] markGrid() {
    Mat m = new Mat(40, 60, CvType.CV_8UC1, new Scalar(255));
    Core.rectangle(m, new Point(20, 14), new Point(39, 25), new Scalar(0), -1);
    return new BinaryGridReader().toGrid(m);
  }

  @Test
  public void findPixelsGrowsOverTheMarkWithinItsBounds() {
    Rect seed = new Rect(26, 16, 9, 9);
    assertEquals(240, ImageOps.findPixels(markGrid(), 0, seed, 24, 16, 2).size());
    assertEquals(true, seed.contains(new Point(20, 14)) && seed.contains(new Point(39, 25)));

    Rect capped = new Rect(26, 16, 9, 9);
    ImageOps.findPixels(markGrid(), 0, capped, 14, 12, 2);
    assertEquals(true, capped.width <= 14 && capped.height <= 12);

    Rect fixed = new Rect(26, 16, 9, 9);
    assertEquals(81, ImageOps.findPixels(markGrid(), 0, fixed, 24, 16, 0).size());
    assertEquals(new Rect(26, 16, 9, 9), fixed);

    Rect outside = new Rect(-5, -5, 10, 10);
    assertEquals(81, ImageOps.findPixels(markGrid(), 255, outside, 10, 10, 2).size());
    assertEquals(new Rect(0, 0, 9, 9), outside);
  }

  @Test
  public void centerAndRunEnd() {
    int[][] grid = markGrid();
    List<Point> mark = ImageOps.findPixels(grid, 0, new Rect(20, 14, 20, 12), 20, 12, 0);
    assertEquals(new Point(29.5, 19.5), ImageOps.center(mark));
    assertEquals(new Point(0, 0), ImageOps.center(List.of()));
    assertEquals(26, (int) ImageOps.verticalRunEnd(grid, 25, 14).y);
  }

  @Test
  public void rotateTurnsCounterClockwise() {
    Mat m = new Mat(2, 3, CvType.CV_8UC1, new Scalar(0));
    m.put(0, 2, 9); // top right
    Mat left = ImageOps.rotate(m, 90);
    assertEquals(3, left.rows());
    assertEquals(9, (int) left.get(0, 0)[0]);
    assertEquals(9, (int) ImageOps.rotate(m, 270).get(2, 1)[0]);
    assertEquals(9, (int) ImageOps.rotate(m, 180).get(1, 0)[0]);
  }

  @Test
  public void binarizeKeepsPlainPaperWhiteAndFindsTheHole() {
    BinaryGridReader reader = new BinaryGridReader();
    Mat paper = new Mat(30, 30, CvType.CV_8UC1);
    Core.randn(paper, 200, 8);
    Mat hole = paper.clone();
    ImageOps.binarize(paper);
    assertEquals(0, reader.countDarkPixels(paper));
    // the punched hole 27 px in from the sheet's corner, seen in the corner's 30x30 sample
    Core.circle(hole, new Point(3, 3), 17, new Scalar(70), -1);
    ImageOps.binarize(hole);
    assertEquals(true, reader.countDarkPixels(hole) > 225);
  }

  @Test
  public void cropIsAClippedCopy() {
    Mat m = new Mat(10, 10, CvType.CV_8UC1, new Scalar(100));
    Mat crop = ImageOps.crop(m, new Rect(5, 5, 10, 10));
    assertEquals(5, crop.width());
    ImageOps.threshold(crop, 50);
    assertEquals(100, (int) m.get(7, 7)[0]);
  }
}
