package com.milera.iasnative.entity;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Scoring of sampled options (20x12 options, so a filled one counts about 240). */
public class ChoiceResultTest {

  static ChoiceResult result(int... areas) {
    ChoiceResult result = new ChoiceResult(20, 12);
    result.options = new Option[areas.length];
    for (int i = 0; i < areas.length; i++) {
      result.options[i] = new Option(areas[i], null, null);
    }
    return result;
  }

  @Test
  public void singleChoiceTakesTheClearMarks() {
    assertEquals(List.of(2), result(30, 40, 250, 35).getSingleChoiceResult());
    // a half-erased mark beside a full one is not an answer; two full ones are
    assertEquals(List.of(2), result(30, 150, 250, 35).getSingleChoiceResult());
    assertEquals(List.of(1, 3), result(30, 240, 40, 260).getSingleChoiceResult());
    // glare on an empty bubble (the sample area, 92, added) reads as unmarked
    assertEquals(List.of(), result(30, 92, 40, 35).getSingleChoiceResult());
  }

  @Test
  public void multipleChoiceTakesEveryMark() {
    assertEquals(List.of(1, 2), result(30, 150, 250, 35).getMultipleIndex());
    assertEquals(List.of(), result(30, 40, 50, 35).getMultipleIndex());
  }

  @Test
  public void stripCellsCountTheirBorderLines() {
    // an empty strip cell holds its border lines: about 190
    assertEquals(List.of(2), result(190, 140, 270, 150).getSingleChoiceResult2());
    assertEquals(List.of(0, 3), result(250, 140, 190, 265).getMultipleIndex2());
  }
}
