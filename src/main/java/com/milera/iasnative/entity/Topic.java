/*
 * Topic region layout from CardCode; optionWidth and optionHeight default to 0.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目区域
 */
public class Topic {
  public int optionWidth;
  public int optionHeight;
  public List<Exercise> exercise = new ArrayList<>();
}
