/*
 * Parses the layout JSON text held in data.cardCode into entity objects: the card object kept as
 * raw JSON, an optional student ID region, choice regions and topic regions, whose exercises and
 * items share one parser. Required keys are read with get methods, so a missing one throws
 * JSONException, while optional keys use opt methods, which give 0 for a missing number and null
 * for a missing array or object.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Rect;

/**
 * 答题卡布局, 由服务器返回的 data.cardCode 解析而来
 */
public class CardCode {
  /** 布局的 card 对象 (width, height, belong, recognizerNo) */
  public JSONObject cardInfo;
  public StudentIDInfo studentIDInfo;
  public List<Choice> choices = new ArrayList<>();
  public List<Topic> topics = new ArrayList<>();

  /**
   * @param data 服务器返回的 data 对象, 其 cardCode 为布局的JSON文本
   */
  public CardCode(JSONObject data) {
    // cardCode is a JSON string nested inside data, so it is parsed a second time here.
    JSONObject code = new JSONObject(data.getString("cardCode"));
    cardInfo = code.getJSONObject("card");
    // studentIDInfo stays null when the layout has no studentID object.
    JSONObject id = code.optJSONObject("studentID");
    if (id != null) {
      studentIDInfo = new StudentIDInfo();
      studentIDInfo.rect = rect(id.getJSONArray("rect"));
      studentIDInfo.blockPiecesRect = rect(id.getJSONArray("blockPiecesRect"));
      studentIDInfo.total = id.getInt("total");
      studentIDInfo.optionWidth = id.getInt("optionWidth");
      studentIDInfo.optionHeight = id.getInt("optionHeight");
      studentIDInfo.optionHSpace = id.optInt("optionHSpace");
      studentIDInfo.optionVSpace = id.optInt("optionVSpace");
      studentIDInfo.blockPieceOptionSpace = id.optInt("blockPieceOptionSpace");
    }
    JSONArray array = code.optJSONArray("choices");
    // A missing choices or topics array leaves its list empty.
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      Choice choice = new Choice();
      choice.rect = rect(o.getJSONArray("rect"));
      choice.blockPiecesRect = rect(o.getJSONArray("blockPiecesRect"));
      choice.optionWidth = o.getInt("optionWidth");
      choice.optionHeight = o.getInt("optionHeight");
      choice.optionVSpace = o.optInt("optionVSpace");
      choice.groupVSpace = o.optInt("groupVSpace");
      choice.blockPieceOptionSpace = o.optInt("blockPieceOptionSpace");
      choice.optionCount = o.getInt("optionCount");
      choice.itemCount = o.getInt("itemCount");
      choice.total = o.getInt("total");
      choice.groupItemCount = o.optInt("groupItemCount");
      choice.orderType = o.optInt("orderType");
      choice.exercise = exercises(o.getJSONArray("exercise"));
      choices.add(choice);
    }
    array = code.optJSONArray("topics");
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      Topic topic = new Topic();
      topic.optionWidth = o.optInt("optionWidth");
      topic.optionHeight = o.optInt("optionHeight");
      topic.exercise = exercises(o.getJSONArray("exercise"));
      topics.add(topic);
    }
  }

  /**
   * Each exercise needs id, type and an item array, and num defaults to 0; each item needs id and
   * type.
   */
  private static List<Exercise> exercises(JSONArray array) {
    List<Exercise> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      Exercise exercise = new Exercise();
      exercise.id = o.getInt("id");
      exercise.type = o.getInt("type");
      exercise.num = o.optInt("num");
      JSONArray items = o.getJSONArray("item");
      for (int j = 0; j < items.length(); j++) {
        JSONObject it = items.getJSONObject(j);
        Item item = new Item();
        item.id = it.getInt("id");
        item.type = it.getInt("type");
        item.num = it.optInt("num");
        item.optionsnum = it.optInt("optionsnum");
        // Absent optionsIDs or subjectives arrays become empty lists, not null.
        item.optionsIDs = ints(it.optJSONArray("optionsIDs"));
        item.subjectives = ints(it.optJSONArray("subjectives"));
        JSONArray rects = it.optJSONArray("rects");
        // A missing rects array leaves the list empty.
        for (int k = 0; rects != null && k < rects.length(); k++) {
          item.rects.add(rect(rects.getJSONArray(k)));
        }
        // rect stays null unless the key exists.
        if (it.has("rect")) {
          item.rect = rect(it.getJSONArray("rect"));
        }
        exercise.item.add(item);
      }
      list.add(exercise);
    }
    return list;
  }

  private static List<Integer> ints(JSONArray array) {
    List<Integer> list = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) {
      list.add(array.getInt(i));
    }
    return list;
  }

  /** [x, y, width, height] */
  private static Rect rect(JSONArray a) {
    // The array needs at least four integers and extra entries are ignored. Example: [10,20,30,40]
    // gives a rect at (10,20) that is 30 wide and 40 high.
    return new Rect(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3));
  }
}
