package com.milera.iasnative;

import java.io.File;

/**
 * 全局配置
 */
public class AppConfig {

  /** 纸张类型: 1 按1740x2320加载图片, 其它按1920x2560 */
  public static int paperType = 1;

  /** 图片保存目录, 调用者直接在后面拼接文件名, 所以以分隔符结尾 */
  public static String imageDir =
      System.getProperty("java.io.tmpdir") + File.separator + "iasnative" + File.separator;

  /** 可接受的最低清晰度 (ImageOps.measureClarity) */
  public static int clarityThreshold = 40;
}
