/*
 * Decides which options of one item are marked by comparing each option's dark-pixel count with a
 * fraction of optionWidth x optionHeight. options must be set before any getter is called.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一道选择题的选项评分. 选项的 area 为采样区域的黑点数;
 * 涂满的选项约为 optionWidth x optionHeight
 */
public class ChoiceResult {
  /** 圆圈/方框选项: 黑点超过选项面积的一半即为已涂 */
  private static final double BUBBLE_LEVEL = 0.5;
  /** 选项条: 格子的采样包含边框线, 空格子也接近选项面积的 0.8 */
  private static final double STRIP_LEVEL = 0.9;
  /** 多个已涂时, 不低于最大值的这个比例才算明确涂了 */
  private static final double CLEAR_RATIO = 0.75;

  public int id;
  public int num;
  public Option[] options;

  private final int optionWidth;
  private final int optionHeight;

  public ChoiceResult(int optionWidth, int optionHeight) {
    this.optionWidth = optionWidth;
    this.optionHeight = optionHeight;
  }

  /** 单选: 涂了的那个; 多个明确涂了时全部返回; 没涂时为空 */
  public List<Integer> getSingleChoiceResult() {
    return single(BUBBLE_LEVEL);
  }

  /** 多选: 所有涂了的 */
  public List<Integer> getMultipleIndex() {
    return marked(BUBBLE_LEVEL);
  }

  /** 选项条的单选 */
  public List<Integer> getSingleChoiceResult2() {
    return single(STRIP_LEVEL);
  }

  /** 选项条的多选 */
  public List<Integer> getMultipleIndex2() {
    return marked(STRIP_LEVEL);
  }

  private List<Integer> marked(double level) {
    List<Integer> list = new ArrayList<>();
    // Example: 20 by 12 options at level 0.5 give threshold 120, so an area of 121 counts as
    // marked. Null options are skipped.
    int threshold = (int) (optionWidth * optionHeight * level);
    for (int i = 0; i < options.length; i++) {
      if (options[i] != null && options[i].area > threshold) {
        list.add(i);
      }
    }
    return list;
  }

  private List<Integer> single(double level) {
    List<Integer> list = marked(level);
    // Only marks scoring at least 0.75 of the strongest survive. Example: areas 200 and 140 keep
    // only 200, while 200 and 160 keep both; no marks give an empty list.
    int max = 0;
    for (int i : list) {
      max = Math.max(max, options[i].area);
    }
    List<Integer> result = new ArrayList<>();
    for (int i : list) {
      if (options[i].area >= max * CLEAR_RATIO) {
        result.add(i);
      }
    }
    return result;
  }
}
