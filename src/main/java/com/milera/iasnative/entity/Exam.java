/*
 * Answer tree built during recognition: exercises hold item answers, and each item answer holds
 * chosen option IDs or saved answer-region images.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别出的答案
 */
public class Exam {
  public List<ExerciseAnswer> exercises = new ArrayList<>();

  /** 大题答案 */
  public static class ExerciseAnswer {
    public int id;
    public int type;
    public int num;
    public List<ItemAnswer> items = new ArrayList<>();

    public ExerciseAnswer(int id, int type, int num) {
      this.id = id;
      this.type = type;
      this.num = num;
    }
  }

  /** 小题答案 */
  public static class ItemAnswer {
    /**
     * Holds the layout Item's id.
     */
    public int exerciseItemID;
    public int type;
    public int num;
    public int optionsnum;
    public List<Integer> optionsIDs = new ArrayList<>();
    /** 选中的选项ID */
    public List<Integer> option = new ArrayList<>();
    /** 需要老师批阅的作答区域 */
    public List<SubjectiveAnswer> answers = new ArrayList<>();

    /**
     * Leaves every field at its default, so the caller fills them afterwards.
     */
    public ItemAnswer() {
    }

    public ItemAnswer(int id, int type, int num) {
      this.exerciseItemID = id;
      this.type = type;
      this.num = num;
    }
  }

  /** 作答区域图片 */
  public static class SubjectiveAnswer {
    /**
     * A file URI of the saved crop, as set by AnswerReader.recognizeTopic.
     */
    public String answer;
    public int subjectiveID;
  }
}
