/*
 * Serializes an Exam to a JSON string using Gson's default field mapping.
 */
package com.milera.iasnative.util;

import com.google.gson.Gson;
import com.milera.iasnative.entity.Exam;

/**
 * 答案转JSON, 键名即字段名
 */
public class ExamJsonWriter {
  public static String toJson(Exam exam) {
    return new Gson().toJson(exam);
  }
}
