/*
 * Student ID region layout from CardCode; rect is in sheet coordinates and the spacing fields
 * default to 0.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * 学号区域
 */
public class StudentIDInfo {
  public Rect rect;
  /** 黑块区域, 相对rect */
  public Rect blockPiecesRect;
  /** 学号位数 */
  public int total;
  public int optionWidth;
  public int optionHeight;
  public int optionHSpace;
  public int optionVSpace;
  public int blockPieceOptionSpace;
}
