/*
 * Response object whose JSON starts with code and message; this constructor leaves exam null.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;

/**
 * 识别结果
 */
public class Result {
  /** 返回给调用者的JSON, 包含code和message */
  public JSONObject resultJson = new JSONObject();
  /** 识别出的答案 */
  public Exam exam;

  public Result(int code, String message) {
    resultJson.put("code", code);
    resultJson.put("message", message);
  }
}
