/*
 * Holds one choice region's layout as parsed by CardCode, with its pixel geometry and the
 * exercises whose items its options answer.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * 选择题区域
 */
public class Choice {
  public Rect rect;
  /** 黑块区域, 相对rect */
  public Rect blockPiecesRect;
  public int optionWidth;
  public int optionHeight;
  public int optionVSpace;
  public int groupVSpace;
  public int blockPieceOptionSpace;
  /** 每行的选项数 (黑块数) */
  public int optionCount;
  /** 每行的小题数 */
  public int itemCount;
  /** 小题总数 */
  public int total;
  /**
   * Rows per group when orderType is 1.
   */
  public int groupItemCount;
  /** 0 逐行读取, 1 逐组读取 */
  public int orderType;
  public List<Exercise> exercise = new ArrayList<>();
}
