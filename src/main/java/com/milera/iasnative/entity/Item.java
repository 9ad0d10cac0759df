/*
 * Layout item parsed by CardCode; rects and subjectives pair up by index, and rect stays null
 * unless the layout gives one.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * 小题
 */
public class Item {
  public int id;
  public int type;
  public int num;
  public int optionsnum;
  public List<Integer> optionsIDs = new ArrayList<>();
  /** 作答区域 (答题卡模板坐标) */
  public List<Rect> rects = new ArrayList<>();
  /** 每个作答区域的主观题ID */
  public List<Integer> subjectives = new ArrayList<>();
  public Rect rect;
}
