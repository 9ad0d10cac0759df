/*
 * Sampling result for one option; area is mutable so a later pass can raise the score.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * 一个选项的采样结果
 */
public class Option {
  /** 采样区域的黑点数 */
  public int area;
  public Rect rect;
  public Point center;
  /** 可能反光 */
  public boolean isReflect;

  public Option(int area, Rect rect, Point center) {
    this.area = area;
    this.rect = rect;
    this.center = center;
  }
}
