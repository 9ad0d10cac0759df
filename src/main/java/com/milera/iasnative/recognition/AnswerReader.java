/*
 * Reads pen marks from an answer-sheet image: multiple-choice blocks, student ID digit grids and
 * per-item answer regions. Each region is cropped, made gray, blurred and adaptively thresholded
 * by binarize, and BinaryGridReader turns the result into an int grid indexed [y][x] in which 0 is
 * a black pixel. A row or column of printed blocks is found in that grid and the option centers
 * are derived from the block centers. Each option is then sampled for black pixels while its
 * sampling point is re-centered on the ink and stepped to the next row or column. ChoiceResult
 * turns each item's option scores into selected indices, which are mapped to option IDs, and
 * unclear items are re-binarized and sampled again. State passes through fields: every
 * binarization replaces debugImage, which all drawing targets; recognizeChoice stores the image
 * the retry crops from; and the row and column readers set optionsPerItem before anything reads
 * it.
 */
package com.milera.iasnative.recognition;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.image.BinaryGridReader;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exam.ExerciseAnswer;
import com.milera.iasnative.entity.Exam.ItemAnswer;
import com.milera.iasnative.entity.Exam.SubjectiveAnswer;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Option;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Its fields carry state from one step of a recognition call to the next, so two calls running at
 * once on one instance would overwrite each other's debug image, source image and optionsPerItem.
 */
public class AnswerReader {
    /**
     * Converts each thresholded Mat into the [y][x] int grid that every scanner and sampler below
     * reads.
     */
    final BinaryGridReader binarizer;
    /**
     * Runs the SaveCropTask jobs for subjective answer crops, so recognizeTopic returns without
     * waiting for the image files to be written.
     */
    private ExecutorService executor;
    /**
     * Set by recognizeChoice; retryOptionRecognition crops its retry region from this image using
     * offsets relative to the choice rect, so a retry is only meaningful during a recognizeChoice
     * call on the same sheet.
     */
    private Mat sourceImage;
    private Choice choice;

    public Scalar redColor = new Scalar(255, 0, 0);
    public Scalar greenColor = new Scalar(0, 255, 0);
    /**
     * Replaced by every binarize call, which stores its thresholded crop converted to BGRA, and by
     * recognizeByContour. Shapes are drawn onto whichever Mat is current, so their coordinates are
     * those of the most recently binarized region.
     */
    public Mat debugImage;
    
    public AnswerReader(BinaryGridReader binarizer,ExecutorService executor) {
        this.binarizer = binarizer;
        this.executor = executor;
    }
    
    /**
     * Reads options when orderType is 1. The top blocks are split into column blocks of
     * optionsPerItem options. Each group reads groupItemCount rows down one column block, then the
     * next group moves to the next column block. After the last column block it wraps to the first
     * one, continuing below the previous group. Example: optionCount 8, itemCount 2,
     * groupItemCount 5, total 20 reads items 1-5 in column 0, items 6-10 in column 1, items 11-15
     * in column 0 again, then 16-20 in column 1.
     */
    private List<ExerciseAnswer> recognizeOptionRows(int[][] binaryGrid, Choice info,
            Point[] optionsTL) {
        // Integer division, for example 8 / 2 = 4. The field is written here because
        // retryOptionRecognition reads it rather than taking a parameter.
        optionsPerItem = info.optionCount / info.itemCount;
        // Keeps, for each option column, the point where the current row was sampled, before it is
        // re-centered and advanced. recordItemResult receives this array, so a retry boxes the row
        // that was just read, not the next one.
        Point[] startPoints = new Point[info.optionCount];
        // Indexed by option column and overwritten row by row; recordItemResult copies out the
        // slice for the current item before the next row replaces it.
        Option[] options = new Option[info.optionCount];
        List<ExerciseAnswer> exerciseList = new ArrayList<ExerciseAnswer>();
        // Vertical step from one option row to the next, for example optionHeight 12 +
        // optionVSpace 6 = 18 pixels.
        int optionVSpaceOffset = info.optionHeight + info.optionVSpace;
        // For example, total 20 with groupItemCount 6 gives ceil(3.33) = 4 groups, the last of
        // them holding only 2 rows.
        int groupCount = (int) Math
                .ceil(info.total * 1.0 / info.groupItemCount);

        int processed = 0;
        // Counts sampled options from 1, so n % optionsPerItem == 0 exactly on the last option of
        // each item.
        int n = 1;// optionIndex
        int itemIndex = 0; // 不包括简答题

        List<ItemAnswer> itemList = new ArrayList<ItemAnswer>();
        List<Item> items = new ArrayList<Item>();
        // Builds one ItemAnswer per item in sheet order. itemList holds every item, while items
        // keeps only types 1, 6 and 7. recordItemResult reads both lists at the same itemIndex.
        for (Exercise exercise : info.exercise) {
            List<Item> exerciseItems = exercise.item;
            ExerciseAnswer exerciseAnswer = new ExerciseAnswer(exercise.id,
                exercise.type, exercise.num);
            for (int i = 0, len = exerciseItems.size(); i < len; i++) {
                ItemAnswer itemAnswer = new ItemAnswer();
                Item item = exerciseItems.get(i);
                if (item.type == 1
                    || item.type == 6
                    || item.type == 7) {
                    items.add(item);
                }
                // One item without option IDs aborts the whole sheet with a RuntimeException
                // before any sampling.
                if (item.optionsIDs.size() <= 0) {
                    throw new RuntimeException();
                }
                itemAnswer.optionsIDs = item.optionsIDs;
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                itemList.add(itemAnswer);
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseList.add(exerciseAnswer);
        }

        // offset and max bound the half-open index range [offset, max) of the column block the
        // current group reads.
        int offset = 0;
        int max = this.optionsPerItem;
        for (int g = 0; g < groupCount; ++g) {
            for (int k = 0; k < info.groupItemCount; ++k) {
                System.out.println(g + " info.groupItemCount = "
                        + info.groupItemCount);
                boolean allProcessed = false;
                for (int i = offset; i < max; ++i) {
                    // Cloned because the copy is shifted to the sample rect's corner below, while
                    // optionsTL[i] must stay at the center until it is saved in startPoints.
                    Point point = optionsTL[i].clone();
                    Core.circle(debugImage, optionsTL[i], 1, greenColor, 2);
                    double startY = point.y;
                    double startX = point.x;
                    // A square of 0.8 × optionHeight on both sides, centered on the point.
                    // Example: optionHeight 12 gives 9.6; the int Rect built from it keeps 9 × 9.
                    double sampleHeight = info.optionHeight * 0.8;
                    double sampleWidth = info.optionHeight * 0.8;
                    point.x -= sampleWidth / 2.0;
                    point.y -= sampleHeight / 2.0;
                    Size sampleSize = new Size(sampleWidth, sampleHeight);
                    Rect rect = new Rect(point, sampleSize);
                    // Collects the black (0) pixels found from rect, bounded by optionWidth + 4 by
                    // optionHeight + 4. rect is passed by reference, so the size checks below see
                    // whatever dimensions this call leaves in it.
                    List<Point> blackPoints = ImageOps.findPixels(
                        binaryGrid, 0, rect, info.optionWidth + 4,
                        info.optionHeight + 4, 2);
                    // Five or fewer black pixels, with rect no more than 2 pixels larger than the
                    // sample, is handled as possible glare. The rect is moved up 2 and made 3
                    // taller, the pixels are recounted, and the score becomes recount plus sample
                    // area. Example: 3 + 9.6 × 9.6 = 95.
                    if (blackPoints.size() <= 5
                        && rect.height <= sampleSize.height + 2
                        && rect.width <= (sampleSize.width + 2)) {
                        System.out.println("可能反光了");
                        rect.y -= 2;
                        rect.height += 3;
                        blackPoints = ImageOps.findPixels(
                            binaryGrid, 0, rect, info.optionWidth + 4,
                            info.optionHeight + 4, 2);
                        options[i] = new Option(
                                (int) (blackPoints.size() + (sampleSize.width * sampleSize.height)),
                                rect, new Point(startX, startY));
                    } else {
                        options[i] = new Option(blackPoints.size(), rect,
                                new Point(startX, startY));
                    }
                    // The pre-adjustment center is saved here before optionsTL[i] is replaced with
                    // the next row's point.
                    startPoints[i] = optionsTL[i];
                    // Re-centers on the ink just sampled, so the next row follows any drift in the
                    // printed layout.
                    optionsTL[i] = ImageOps.center(
                        blackPoints);
                    // A zero coordinate is taken to mean no usable center, and the next row is
                    // then stepped from the old point unchanged.
                    if (optionsTL[i].x != 0 && optionsTL[i].y != 0) {
                        // The x drift is damped, not clamped. Example: start 50, ink center 54
                        // gives 52, while a center at 52 stays as it is. The y value always comes
                        // from the ink.
                        if (Math.abs(optionsTL[i].x - startX) >= 3) {
                            if (optionsTL[i].x < startX) {
                                optionsTL[i].x += 2;
                            } else {
                                optionsTL[i].x -= 2;
                            }
                        }
                        optionsTL[i] = new Point(optionsTL[i].x,
                                optionsTL[i].y + optionVSpaceOffset);
                    } else {
                        optionsTL[i] = new Point(startX, startY
                                + optionVSpaceOffset);
                    }
                    // After the group's last row, the step becomes optionHeight + groupVSpace
                    // instead of optionHeight + optionVSpace, which jumps the gap between groups.
                    if (k == info.groupItemCount - 1) {
                        optionsTL[i] = new Point(optionsTL[i].x, optionsTL[i].y+info.groupVSpace-info.optionVSpace);
                    }
                    Core.rectangle(debugImage, rect.tl(), rect.br(),
                        redColor, 1);
                    processed++;

                    // The item's last option was just sampled. offset tells recordItemResult which
                    // slice of options belongs to this item.
                    if (n % optionsPerItem == 0) {
                        recordItemResult(info, options, optionsPerItem,
                            itemList, items, itemIndex,
                            offset, startPoints);
                        itemIndex++;
                    }
                    n++;
                    // Stops exactly after total items, because the last group can be partial.
                    // allProcessed then ends the row loop as well.
                    if (processed == info.total * optionsPerItem) {
                        allProcessed = true;
                        break;
                    }
                }
                if (allProcessed) {
                	break;
                }
            }
            // Example with 8 options and 4 per item: offset goes 0, 4, then wraps to 0, so the
            // third group reads column block 0 again from points already advanced below the first
            // group.
            offset += this.optionsPerItem;
            if (offset == info.optionCount) {
                offset = 0;
            }
            max = offset + this.optionsPerItem;
        }

        return exerciseList;
    }

    /**
     * Scans columns left to right inside cropRect for up to blockCount solid blocks about one
     * option in size, and returns their ink centers in scan order. A return with fewer than
     * blockCount centers is how both callers detect failure.
     */
    private List<Point> findBlocksAlongX(int[][] binaryGrid,
            Rect cropRect, int optionWidth, int optionHeight,
            int blockCount) {

        int procBlkCount = 0;
        List<Point> bCenters = new ArrayList<Point>();
        Rect currentRect = cropRect.clone();

        // Insets of 4 and 3 pixels keep the scan off the crop rect's border.
        int startX = currentRect.x + 4;
        int maxX = currentRect.x + currentRect.width;
        int startY = currentRect.y + 3;
        int minY = currentRect.y;
        int maxY = minY + currentRect.height;

        // Clamps the scan to the grid, so a cropRect that reaches past the binarized region cannot
        // index outside the array.
        maxX = Math.min(maxX, binaryGrid[0].length);
        maxY = Math.min(maxY, binaryGrid.length);

        // Example for the thresholds below: optionWidth 20, optionHeight 12 give a block window of
        // 24 × 16 and an accepted black count strictly between 204 and 384. A column run must
        // reach ceil(8.0) = 8 pixels.
        int blockHeight = optionHeight + 4;
        int blockWidth = optionWidth + 4;
        // 寻找黑块的阈值
        int maxPixels = (int) (optionHeight * optionWidth * 1.6);
        int minPixels = (int) (optionHeight * optionWidth * 0.85);

        // 该值用于判断一个黑块
        int runThreshold = (int) Math.ceil(optionHeight * 2 / 3.0);

        // 从左到右选取第一个矩形块
        for (int x = startX; x < maxX; x++) {
            // 检测矩形块的条件之一: 至少在该列上有一个连续的区域足以容纳一个选项矩形
            // 竖直方向上的连续黑点数
            int consecutiveVerticalPixels = 0;
            // 遍历一列
            for (int y = startY; y < maxY; y++) {
                if(binaryGrid[y][x] == 0) {
                    ++consecutiveVerticalPixels;
                    // Fires once per run, at exactly runThreshold pixels. Every outcome below
                    // leaves the column, so only the first qualifying run in each column is
                    // tested.
                    if (consecutiveVerticalPixels == runThreshold) {
                        // 满足条件，继续检测该矩形是否是选项矩形
                        Point point = new Point(x + optionWidth / 2,y);
                        // With optionWidth 20 and optionHeight 12 the test rect is 10 × 6. It
                        // starts 5 pixels right of the column and 4 pixels above the pixel where
                        // the run reached the threshold.
                        Size sampleSize = new Size(optionWidth / 2,(optionHeight) / 2);
                        point.x = point.x - (optionWidth / 2) / 2;
                        point.y = point.y - sampleSize.height * 2 / 3;
                        Rect testRect = new Rect(point,sampleSize);
                        Core.rectangle(debugImage, testRect.tl(), testRect.br(),
                            redColor, 1);
                        List<Point> blackPoints = ImageOps.findPixels(
                            binaryGrid, 0, testRect, blockWidth,
                            blockHeight, 2);
                        // Leaving the column after x += 4 also takes the loop's x++, so 5 columns
                        // are skipped in total.
                        if (blackPoints.size() <= minPixels
                                        || blackPoints.size() >= maxPixels) {
                            // 黑点太少或太多
                            // 跳过这一列
                            x += 4;
                            break;
                        }
                        // The center must lie more than optionHeight / 4 (integer) from startY and
                        // maxY, for example more than 3 pixels when optionHeight is 12.
                        Point center = ImageOps.center(
                            blackPoints);
                        // 黑块中心离上下边缘须超过选项高度的1/4
                        if (center.y - startY <= optionHeight / 4
                                || maxY - center.y <= optionHeight / 4) {
                            // 矩形块位置不在要求的区域内
                            // 跳过这一列
                            x += 4;
                            break;
                        }
                        // A center no more than optionWidth to the right of the previous one is
                        // rejected, so one block is not counted twice.
                        if (procBlkCount > 0) {
                            // 选择过一些选项黑块
                            if (center.x - bCenters.get(procBlkCount - 1).x <= optionWidth) {
                                // 这个选项黑块与上一个不算太远
                                x += 4;
                                break;
                            }
                            // A vertical jump beyond (int)(1.5 × optionHeight), for example 18
                            // pixels, ends the search with the centers found so far, which is then
                            // fewer than blockCount.
                            if (Math.abs(center.y
                                - bCenters.get(procBlkCount - 1).y) > (int)(optionHeight*1.5)) {
                                // 后面的选项黑块与上一个的上下偏移太多一般是由于倾斜或识别偏差造成的
                                // 忽略后面的选项
                                System.out.println("倾斜太厉害了,重拍吧");
                                return bCenters;
                            }
                        }
                        bCenters.add(center);

                        System.out.println("黑块" + procBlkCount + "="
                            + bCenters.get(procBlkCount));
                        procBlkCount++;
                        // 向右跳过一个选项矩形宽度
                        x += optionWidth;
                        // Together with the loop's x++, the scan resumes optionWidth + 5 columns
                        // to the right of the accepted run.
                        x += 4;
                        break;
                    }
                }else{
                    // Any white pixel restarts the run count, so the threshold needs consecutive
                    // black pixels.
                    consecutiveVerticalPixels = 0;
                }
            }
            // Checked once per column, so the search stops as soon as blockCount blocks are
            // accepted.
            if (procBlkCount == blockCount) {
                break;
            }
        }

        return bCenters;
    }


   


    // 第一次识别失败，重新识别一次,因为有可能有反光，不可能在取黑点
    private void retryOptionRecognition(Choice info, int offset,
            int itemIndex, Point[] optionsTL, ItemAnswer itemAnswer,
            Item item, int type) {
        // Re-binarizes just this item's row from sourceImage with different parameters and samples
        // its options again. It replaces the item's answer only when the retry picks something.
        // Type 1 is the retry for no mark found, type 2 for extra marks on a single-choice item.
        System.out.println("第 " + (itemIndex + 1) + " 题识别失败");
        // optionsTL here is startPoints from the caller, so the first and last entries are this
        // row's sampled option centers.
        int lastIndex = offset + optionsPerItem - 1;
        Point startTL = optionsTL[offset].clone();
        Point endTL = optionsTL[lastIndex].clone();

        // Example: optionWidth 20, optionHeight 12, first center (30, 40), last (90, 40) give a
        // box from (14, 26) to (100, 46), and the rect below becomes 92 × 28.
        double startX = startTL.x - info.optionWidth / 2 - 3 * 2;
        double startY = startTL.y - info.optionHeight / 2 - 4 * 2;
        double endX = endTL.x + info.optionWidth / 2;
        double endY = endTL.y + info.optionHeight / 2;

        // The option points are relative to the choice rect's crop, so its origin is added to
        // address sourceImage.
        Rect rect = new Rect(
            (int) (info.rect.x + startX),
            (int) (info.rect.y + startY),
            (int) ((endX - startX)) + 3 * 2,
            (int) ((endY - startY)) + 4 * 2);
        int[][] binaryGrid = null;
        // Type 1 uses blur 2, radius 55, constant 9; type 2 uses blur 3, radius 35, constant 17.
        // binarize also makes this crop the debugImage, which is why the drawing below uses
        // crop-relative points.
        if (type == 1) {
            binaryGrid = binarize(this.sourceImage, rect, 2, 55, 150, 9.0, true);
        } else if (type == 2) {
            binaryGrid = binarize(this.sourceImage, rect, 3, 35, 150, 17,
                true);
        }
        Option[] options = new Option[optionsPerItem];
        for (int i = 0; i < optionsPerItem; ++i) {
            Point point = optionsTL[offset+i].clone();
            // Shifts the option center into the retry crop's coordinates by subtracting the crop's
            // top-left offset.
            Point testPoint = new Point(point.x - startX, point.y - startY);
            Core.circle(debugImage, testPoint, 1, greenColor, 1);
            // The same 0.8 × optionHeight square as the first pass, centered on the option.
            double dh = info.optionHeight * 0.8;
            double dw = info.optionHeight * 0.8;
            testPoint.x -= dw / 2.0;
            testPoint.y -= dh / 2.0;
            // 第四个选项的宽度减 1
            if (i == 3) {
                dw -= 1;
            }
            Size sampleSize = new Size(dw, dh);
            Rect sampleRect = new Rect(testPoint, sampleSize);
            Core.rectangle(debugImage, sampleRect.tl(), sampleRect.br(),
                greenColor, 1);
            List<Point> blackPoints = ImageOps.findPixels(
                binaryGrid, 0, sampleRect, info.optionWidth + 4,
                info.optionHeight + 4, 1);
            Core.rectangle(debugImage, sampleRect.tl(), sampleRect.br(),
                greenColor, 1);
            // The option keeps its center in retry-crop coordinates, matching sampleRect.
            options[i] = new Option(blackPoints.size(), sampleRect, new Point(point.x - startX,
                point.y - startY));

            // 判是否为反光
            if (blackPoints.size() < (sampleRect.area() * 0.5)) {
                // When under half the sample is black, a narrow strip is also checked and its
                // white pixels are added to the score. Example: optionWidth 20 gives a 6 × 9.6
                // strip (Rect 6 × 9, area 54). With 10 black pixels the area grows by 57 - 10 =
                // 47, and since 10 < 18.9 the option is flagged as reflective.
                double narrowH = info.optionHeight * 0.8;
                double narrowW = info.optionWidth * 0.3;
                sampleSize = new Size(narrowW, narrowH);
                // Moves the strip by half the width difference so it sits in the middle of the
                // sample, for example (9.6 - 6) / 2 = 1.8 pixels.
                testPoint.x += (dw - narrowW) / 2;
                sampleRect = new Rect(testPoint, sampleSize);
                Core.rectangle(debugImage, sampleRect.tl(), sampleRect.br(),
                    greenColor, 1);
                blackPoints = ImageOps.findPixels(
                    binaryGrid, 0, sampleRect, (int) narrowW, (int) narrowH, 0);
                options[i].area = options[i].area + (int) (narrowW * narrowH) - blackPoints.size();
                if (blackPoints.size() < sampleRect.area() * 0.35) {
                    options[i].isReflect = true;
                    System.out.println("黑点数很少,可能反光了"
                        + (blackPoints.size() / sampleRect.area()));
                }
            }
        }
        // The same decision as recordItemResult: multiple selection for type 6, single choice
        // otherwise.
        ChoiceResult result = new ChoiceResult(info.optionWidth,
            info.optionHeight);
        result.id = itemIndex + 1;
        result.options = options;
        result.num = itemAnswer.num;
        List<Integer> indices = (item.type == 6 ? result
                        .getMultipleIndex() : result.getSingleChoiceResult());
        // For type 2 the first pass's extra selections are cleared only when the retry found
        // something; a failed retry leaves them in place.
        if (indices.size() != 0) {
            if(type == 2) {
                itemAnswer.option.clear();
            }
            for (int i = 0; i < indices.size(); ++i) {
                final int ind = indices.get(i);
                // Indices past the item's option IDs are skipped.
                if (ind < itemAnswer.optionsIDs.size()) {
                    itemAnswer.option.add(itemAnswer.optionsIDs.get(ind));
                }
            }
            System.out.println("第二次识别成功");
        } else {
            System.out.println("..............................第二次识别失败");
        }
    }

    /**
     * Options per item, written by recognizeOptionRows and recognizeOptionColumns before they
     * sample anything; retryOptionRecognition relies on that.
     */
    private int optionsPerItem;

    /**
     * Scores one finished item from the options sampled for it, appends the chosen option IDs to
     * its ItemAnswer and starts a retry when the result is empty or has several marks on a
     * single-choice item. optionsTL holds the row's sampling points.
     */
    private void recordItemResult(Choice info, Option[] options,
            int optionsPerItem, List<ItemAnswer> itemList,
            List<Item> items, int itemIndex, int offset, Point[] optionsTL) {
        // items and itemList are both read at itemIndex, so the two lists must line up item for
        // item.
        Item item = items.get(itemIndex);
        ItemAnswer itemAnswer = itemList.get(itemIndex);
        ChoiceResult result = new ChoiceResult(info.optionWidth,
            info.optionHeight);
        result.id = itemIndex + 1;
        result.num = itemAnswer.num;
         // Copies this item's options out of the shared row array, for example options[4..7] when
         // offset is 4 and optionsPerItem is 4.
         Option[] opts = new Option[optionsPerItem];
        for (int i = 0; i < optionsPerItem; ++i) {
            opts[i] = options[i+offset];
        }
        result.options = opts;
        List<Integer> indices = (item.type == 6 ? result
                        .getMultipleIndex() : result.getSingleChoiceResult());
        for (int i = 0, len = indices.size(); i < len; i++) {
            final int index = indices.get(i);
            if (index < itemAnswer.optionsIDs.size()) {
                itemAnswer.option.add(itemAnswer.optionsIDs.get(index));
            }
        }

        // Example: no index gives a type 1 retry; indices [0, 2] on a type 1 item give a type 2
        // retry; on a type 6 item they are kept as they are.
        if (indices.size() == 0) {
            retryOptionRecognition(info, offset, itemIndex, optionsTL,
                itemAnswer, item, 1);
        } else if (indices.size() > 1 && item.type != 6) {
            retryOptionRecognition(info, offset, itemIndex, optionsTL,
                itemAnswer, item, 2);
        }
    }

    /**
     * Reads options when orderType is 0. Each pass covers one full row across all blocks and then
     * steps every point down, so items run left to right along a row before moving to the next
     * row.
     */
    private List<ExerciseAnswer> recognizeOptionColumns(int[][] binaryGrid, Choice info, Point[] optionsTL) {
        Point[] startPoints = new Point[optionsTL.length];
        Option[] options = new Option[info.optionCount];
        List<ExerciseAnswer> exerciseList = new ArrayList<ExerciseAnswer>();
        int optionVSpaceOffset = info.optionHeight + info.optionVSpace;
        int processed = 0;
        optionsPerItem = info.optionCount / info.itemCount;
        // Number of rows. Example: total 10, 4 options per item, 12 blocks give ceil(40 / 12) = 4
        // rows, the last row holding a single item.
        int blockCount = (int) Math.ceil(info.total * optionsPerItem
                        / (double) info.optionCount);
        int n = 1;
        int itemIndex = 0;
        int offset = 0;

        List<ItemAnswer> itemList = new ArrayList<ItemAnswer>();
        List<Item> items = new ArrayList<Item>();
        for (Exercise exercise : info.exercise) {
            List<Item> exerciseItems = exercise.item;
            ExerciseAnswer exerciseAnswer = new ExerciseAnswer(exercise.id,
                exercise.type, exercise.num);
            for (int i = 0, len = exerciseItems.size(); i < len; i++) {
                ItemAnswer itemAnswer = new ItemAnswer();
                Item item = exerciseItems.get(i);
                if (item.type == 1
                    || item.type == 6
                    || item.type == 7) {
                    items.add(item);
                }
                if (item.optionsIDs.size() <= 0) {
                    throw new RuntimeException();
                }
                itemAnswer.optionsIDs = item.optionsIDs;
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                itemList.add(itemAnswer);
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseList.add(exerciseAnswer);
        }
        // optionsTL is updated in place, so each row pass starts from the points the previous row
        // left.
        for (int i = 0; i < blockCount; ++i) {
            for (int j = 0; j < optionsTL.length; ++j) {
                // Cloned so the center in optionsTL[j] survives until it is saved in startPoints.
                Point point = optionsTL[j].clone();
                Core.circle(debugImage, optionsTL[j], 1, greenColor,2);
                double startY = point.y;
                double startX = point.x;
                double sampleHeight = info.optionHeight * 0.8;
                double sampleWidth = info.optionHeight * 0.8;
                point.x -= sampleWidth / 2.0;
                point.y -= sampleHeight / 2.0;
                Size sampleSize = new Size(sampleWidth, sampleHeight);
                Rect rect = new Rect(point, sampleSize);
                List<Point> blackPoints = ImageOps.findPixels(
                    binaryGrid, 0, rect, info.optionWidth + 4,
                    info.optionHeight + 4, 2);
                // Same glare handling as the row reader: a near-empty sample is widened up and
                // down, recounted, and the score is raised by the sample area.
                if (blackPoints.size() <= 5
                    && rect.height <= sampleSize.height + 2
                    && rect.width <= (sampleSize.width + 2)) {
                    System.out.println("可能反光了");
                    // 自判定图像可能有问题，再测一次
                    rect.y -= 2;
                    rect.height += 3;
                    blackPoints = ImageOps.findPixels(
                        binaryGrid, 0, rect, info.optionWidth + 4,
                        info.optionHeight + 4, 2);
                    options[j] = new Option(
                            (int) (blackPoints.size() + (sampleSize.width * sampleSize.height)),
                            rect, new Point(startX, startY));
                } else {
                    options[j] = new Option(blackPoints.size(), rect,
                            new Point(startX, startY));
                }
                startPoints[j] = optionsTL[j];
                optionsTL[j] = ImageOps.center(
                    blackPoints);
                // Unlike the row reader, both axes are clamped to within 1 pixel of the start
                // point once the ink center is 2 or more pixels away. Example: start 50, center 53
                // gives 51.
                if (optionsTL[j].x != 0 && optionsTL[j].y != 0) {
                    if (Math.abs(optionsTL[j].x - startX) >= 2) {
                        if (optionsTL[j].x < startX) {
                            optionsTL[j].x = startX - 1;
                        } else {
                            optionsTL[j].x = startX + 1;
                        }
                    }
                    if (Math.abs(optionsTL[j].y - startY) >= 2) {
                        if (optionsTL[j].y < startY) {
                            optionsTL[j].y = startY - 1;
                        } else {
                            optionsTL[j].y = startY + 1;
                        }
                    }
                    optionsTL[j] = new Point(optionsTL[j].x, optionsTL[j].y
                            + optionVSpaceOffset);
                } else {
                    optionsTL[j] = new Point(startX, startY + optionVSpaceOffset);
                }
                Core.rectangle(debugImage, rect.tl(), rect.br(),
                    redColor, 1);
                processed++;
                // offset moves with each finished item and wraps at optionCount, so it always
                // points at the slice of the item just completed within the current row.
                if (n % optionsPerItem == 0) {
                    recordItemResult(info, options, optionsPerItem, itemList,
                        items, itemIndex, offset,
                        startPoints);
                    offset += optionsPerItem;
                    if (offset == info.optionCount) {
                        offset = 0;
                    }
                    itemIndex++;
                }
                n++;
                // Ends the final, possibly partial, row after total items; that is the last pass
                // of the outer loop.
                if (processed == info.total * optionsPerItem) {
                    break;
                }
            }
        }
        return exerciseList;
    }

    /**
     * The vertical counterpart of findBlocksAlongX. It scans rows top to bottom for up to
     * blockCount blocks, needs horizontal runs of ceil(optionWidth / 3) black pixels (7 for width
     * 20), and rejects any block within optionHeight below the last. A sideways jump beyond
     * optionWidth ends the search early.
     */
    private List<Point> findBlocksAlongY(int[][] binaryGrid,
            Rect cropRect, int optionWidth, int optionHeight,
            int blockCount) {

        int procBlkCount = 0;
        List<Point> bCenters = new ArrayList<Point>();
        Rect currentRect = cropRect.clone();

        // Insets of 2 pixels on the left and 5 on top keep the scan off the crop rect's border.
        int startX = currentRect.x + 2;
        int maxX = currentRect.x + currentRect.width;
        int startY = currentRect.y + 5;
        int minY = currentRect.y;
        int maxY = minY + currentRect.height;

        // Clamps the scan to the grid so the loops never index past the binarized region.
        maxX = Math.min(maxX, binaryGrid[0].length);
        maxY = Math.min(maxY, binaryGrid.length);

        int blockHeight = optionHeight + 2;
        // Block window for findPixels, 2 pixels taller and 4 wider than an option. The accepted
        // black count lies strictly between 0.85 and 1.6 option areas.
        int blockWidth = optionWidth + 4;
        // 寻找黑块的阈值
        int maxPixels = (int) (optionHeight * optionWidth * 1.6);
        int minPixels = (int) (optionHeight * optionWidth * 0.85);

        // 该值用于判断一个黑块
        int runThreshold = (int) Math.ceil(optionWidth * 1.0 / 3);

        // 从上到下选取第一个矩形块
        for (int y = startY; y < maxY; y++) {
            // 检测矩形块的条件之一: 至少在该行上有一个连续的区域
            // 水平方向上的连续黑点数
            int consecutivePixels = 0;
            // 遍历一行
            for (int x = startX; x < maxX; x++) {
                if(binaryGrid[y][x] == 0) {
                    consecutivePixels++;
                    if (consecutivePixels == runThreshold) {
                        // 满足条件，继续检测该矩形是否是选项矩形
                        Point point = new Point(x, y);
                        Size sampleSize = new Size(optionWidth / 2,(optionHeight) / 2);
                        point.y = point.y + (optionHeight / 2) / 2;
                        Rect testRect = new Rect(point,sampleSize);
                        Core.rectangle(debugImage, testRect.tl(), testRect.br(),
                            redColor, 1);
                        List<Point> blackPoints = ImageOps.findPixels(
                            binaryGrid, 0, testRect, blockWidth,
                            blockHeight, 2);
                        // Leaving the row after y += 3 also takes the loop's y++, so 4 rows are
                        // skipped.
                        if (blackPoints.size() <= minPixels
                                        || blackPoints.size() >= maxPixels) {
                            // 黑点太少或太多
                            // 跳过这一行
                            y += 3;
                            break;
                        }
                        // The center must lie more than optionWidth / 4 from startX and maxX.
                        Point center = ImageOps.center(
                            blackPoints);
                        // 黑块中心离左右边缘须超过选项宽度的1/4
                        if (center.x - startX <= optionWidth / 4
                                || maxX - center.x <= optionWidth / 4) {
                            // 矩形块位置不在要求的区域内
                            // 跳过这一行
                            y += 3;
                            break;
                        }
                        if (procBlkCount > 0) {
                            // 选择过一些选项黑块
                            if (center.y - bCenters.get(procBlkCount - 1).y <= optionHeight) {
                                // 这个选项黑块与上一个不算太远
                                y += 3;
                                break;
                            }
                            if (Math.abs(center.x - bCenters.get(procBlkCount - 1).x) > optionWidth) {
                                // 后面的选项黑块与上一个的左右偏移太多一般是由于倾斜或识别偏差造成的
                                // 忽略后面的选项
                                System.out.println("倾斜太厉害了,重拍吧");
                                return bCenters;
                            }
                        }
                        bCenters.add(center);

                        System.out.println("黑块" + procBlkCount + "="
                                        + bCenters.get(procBlkCount));
                        procBlkCount++;
                        // 向下跳过一个选项矩形高度
                        y += optionHeight;
                        // With the loop's y++, the scan resumes optionHeight + 4 rows below the
                        // accepted run.
                        y += 3;
                        break;
                    }
                }else{
                    consecutivePixels = 0;
                }
            }
            if (procBlkCount == blockCount) {
                break;
            }
        }

        return bCenters;
    }

    /**
     * Reads a student ID laid out as rows of ten digit bubbles, with a row of ten blocks below
     * them. Each pass samples one row, records a score per digit 0-9, then steps every point up.
     * The highest score above a threshold gives that position's digit.
     */
    public String recognizeStudentId(Mat image, StudentIDInfo info) {
        System.out.println("recognizeStudentIDV");
        // Binarizes the ID region with blur 2, radius 45 and constant 14; blockPiecesRect is given
        // in the coordinates of this crop.
        int[][] binaryGrid = binarize(
            image, info.rect, 2, 45, 140, 14, false);
        Core.rectangle(debugImage, info.blockPiecesRect.tl(),
            info.blockPiecesRect.br(), redColor, 1);
        // 寻找黑块的中心位置
        List<Point> bCenters = findBlocksAlongX(
            binaryGrid, info.blockPiecesRect, info.optionWidth,
            info.optionHeight, 10);
        // Distance from a block center to the first bubble row's center, for example 6 + 8 + 6 =
        // 20 with optionHeight 12 and a block spacing of 8.
        int optionsOffset = info.optionHeight / 2 + info.blockPieceOptionSpace
                        + info.optionHeight / 2;
        // Fallback: prepares the block area of a fresh crop, binarizes the whole crop and scans
        // again. blockPiecesRect still fits because both grids cover info.rect. Anything other
        // than ten blocks after that throws.
        if (bCenters.size() != 10) {
            Mat subImage = ImageOps.crop(
                image, info.rect);
            ImageOps.prepareRegion(subImage,
                info.blockPiecesRect, 60);
            binaryGrid = binarize(
                subImage, null, 2, 45, 140, 14, false);
            bCenters = findBlocksAlongX(binaryGrid,
                info.blockPiecesRect, info.optionWidth,
                info.optionHeight, 10);
            if (bCenters.size() != 10) {
                throw new RuntimeException();
            }
        }

        // Moves the block centers themselves upward, so bCenters no longer holds block positions
        // afterward.
        final Point[] optionsTL = new Point[10];
        for (int y = 0; y < bCenters.size(); ++y) {
            optionsTL[y] = bCenters.get(y);
            optionsTL[y].y = bCenters.get(y).y - optionsOffset;
        }

        // Step between bubble rows; every pass moves the points up by this amount.
        int verticalOffset = info.optionHeight + info.optionVSpace;
        List<int[]> optionsGrid = new ArrayList<int[]>();
        // total 列
        for (int k = 0; k < info.total; ++k) {
            int digitScores[] = new int[10];
            for (int j = 0; j < optionsTL.length; ++j) {
                Rect rect;
                Core.circle(debugImage, optionsTL[j], 2, greenColor, 1);
                Point tl = optionsTL[j];
                double x = tl.x;
                double y = tl.y;

                // The sample square is 0.8 × optionHeight, starting optionHeight / 2 - 1 pixels up
                // and left of the center. Example: optionHeight 12 gives a start 5 pixels off and
                // a 9 × 9 Rect. x and y keep the original center.
                double tlX = tl.x - info.optionHeight / 2 + 1.0;
                double tlY = tl.y - info.optionHeight / 2 + 1.0;
                double sampleWidth = info.optionHeight * 0.8;
                double sampleHeight = info.optionHeight * 0.8;
                tl.x = tlX;
                tl.y = tlY;
                Size sampleSize = new Size(sampleWidth, sampleHeight);
                rect = new Rect(tl, sampleSize);
                Core.rectangle(debugImage, rect.tl(), rect.br(),
                    greenColor, 1);

                List<Point> blackPoints = ImageOps.findPixels(
                    binaryGrid, 0, rect, info.optionWidth + 4,
                    info.optionHeight + 4, 2);
                // Glare handling as in the option readers: a near-empty, unchanged sample is
                // widened up and down, recounted, and its score raised by the sample area.
                if (blackPoints.size() <= 5
                    && rect.height == sampleSize.height
                    && rect.width == sampleSize.width) {
                    rect.y -= 2;
                    rect.height += 3;
                    blackPoints = ImageOps.findPixels(
                        binaryGrid, 0, rect, info.optionWidth + 4,
                        info.optionHeight + 4, 2);
                    digitScores[j] = (int) (blackPoints.size() + (sampleSize.width * sampleSize.height));
                } else {
                    digitScores[j] = blackPoints.size();
                }
                // Only when the rect left by findPixels is wider than optionWidth + 1 and under 45
                // % black (for example below 36.45 pixels in 9 × 9) are the strip's white pixels
                // added to the score.
                if (rect.width > info.optionWidth+1) {
                    Option option = new Option(blackPoints.size(), rect,
                            new Point(x, y));
                    System.out.println("option.area. " + option.area);
                    if (option.area < (rect.area() * 0.45)) {
                        double narrowH = info.optionHeight * 0.8;
                        double narrowW = info.optionWidth * 0.3;
                        Size dSize = new Size(narrowW, narrowH);
                        // Centers a 0.3 × optionWidth strip in the sample, for example shifting
                        // 1.8 pixels for a 9.6-wide sample and a 6-wide strip.
                        tl.x = tl.x + (sampleWidth - narrowW) / 2;
                        Rect narrowRect = new Rect(tl, dSize);
                        Core.rectangle(debugImage, narrowRect.tl(),
                            narrowRect.br(), greenColor, 1);
                        List<Point> narrowBlackPoints = ImageOps.findPixels(binaryGrid,
                            0, narrowRect, (int) narrowW, (int) narrowH, 0);
                        System.out.println("反光了,黑点太少.......... ");
                        option.area = option.area + (int) (narrowW * narrowH) - narrowBlackPoints.size();
                        digitScores[j] = option.area;
                    }
                }
                Core.rectangle(debugImage, rect.tl(), rect.br(),
                    greenColor, 1);
                // Re-centers on the ink with each axis clamped to within 1 pixel of the old
                // center, then steps up one row. A zero coordinate keeps the old center.
                optionsTL[j] = ImageOps.center(blackPoints);
                if (optionsTL[j].x != 0 && optionsTL[j].y != 0) {
                    if (Math.abs(optionsTL[j].x - x) >= 2) {
                        if (optionsTL[j].x < x) {
                            optionsTL[j].x = x - 1;
                        } else {
                            optionsTL[j].x = x + 1;
                        }
                    }
                    if (Math.abs(optionsTL[j].y - y) >= 2) {
                        if (optionsTL[j].y < y) {
                            optionsTL[j].y = y - 1;
                        } else {
                            optionsTL[j].y = y + 1;
                        }
                    }
                    optionsTL[j] = new Point(optionsTL[j].x, optionsTL[j].y
                            - verticalOffset);
                } else {
                    optionsTL[j] = new Point(x, y - verticalOffset);
                }
            }
            optionsGrid.add(digitScores);
        }
        String studentID = "";
        // 输出结果
        for (int i = optionsGrid.size() - 1; i >= 0; --i) {
            // The last pass, furthest above the block row, becomes the first digit, so digits are
            // emitted from the top row down.
            int opts[] = optionsGrid.get(i);
            int max = 0, id = -1;
            // Example: optionHeight 12 and optionWidth 20 give 168. Scores must be strictly above
            // it and above the running max, so ties keep the lower digit. A row with no such score
            // adds nothing, which makes the ID shorter than total.
            int threshold = (int) (info.optionHeight * info.optionWidth * 0.7);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < opts.length; ++j) {
                sb.append(j).append("=").append(opts[j]).append(" ");
                if (opts[j] > max && opts[j] > threshold) {
                    max = opts[j];
                    id = j;
                }
            }
            if (id >= 0) {
                studentID += id;
            }
            System.out.println(sb);
            System.out.println((i + 1) + ".max = " + id);
        }

        System.out.println("studentID = " + studentID);
        return studentID;
    }

    /**
     * 按从左到右顺序分析可作答状态选项条
     *
     * @param image Mat对象，小图像，只进行控制区域的识别
     * @param optionWidth
     * @param optionHeight
     * @param optionCount
     */
    public List<Integer> recognizeOptionStrip(Mat image, int optionWidth, int optionHeight,
            int optionCount, int itemType) {

        // Finds the options strip's left border as the first column, left to right, holding a
        // black run of at least optionHeight - 1 pixels. It then cuts optionCount cells of
        // optionWidth each from there and scores them. With no border it returns an empty list,
        // not null.
        int height, width;
        int verticalBorderHeight;
        // binarize converts the Mat it thresholds to four channels in place when no rect is given,
        // so the first pass works on a clone and the second binarization below still starts from
        // the untouched image.
        final Mat binaryImageHolder = image.clone();
        int binaryGrid[][] = this.binarizeRegion(
            binaryImageHolder, null, 2, 35);
        width = binaryGrid[0].length;
        height = binaryGrid.length;

        Point seed = new Point();
        boolean found = false;
        // 检测黑色竖直边框
        double runLength;
        int pixelThreshold = 2;
        List<Integer> selectedIndices = new ArrayList<Integer>();
        // 选项区域的竖直边框高度
        verticalBorderHeight = optionHeight - 1;
        for (int x = 0; x < width; ++x) {
            if (found) {
                break;
            }
            // 该列上的黑点数
            int consecutiveVerticalPixels = 0;
            for (int y = 2; y < height; ++y) {
                if (binaryGrid[y][x] == 0) {
                    consecutiveVerticalPixels++;
                    // Two black pixels are already behind this point, so the run length is
                    // runLength + 2. A shorter run resets the counter, and the column scan
                    // goes on.
                    if (consecutiveVerticalPixels == pixelThreshold) {
                        // 已获得大致横坐标，检测连续黑点数量
                        runLength = ImageOps.verticalRunEnd(
                            binaryGrid, x, y).y
                                        - y;
                        // Example: the count hits 2 at y 10 and the run ends at y 19, giving 9 + 2
                        // = 11, which is not below 11, so the seed becomes (x, 8). A shorter run
                        // resets the count and the scan continues down the same column.
                        if (runLength + pixelThreshold < verticalBorderHeight) {
                            consecutiveVerticalPixels = 0;
                            continue;
                        }
                        seed = new Point(x, y - pixelThreshold);
                        found = true;
                        break;
                    }
                }
                else {
                    // A white pixel ends the run.
                    consecutiveVerticalPixels = 0;
                    // With fewer rows left than a border needs, no border can start lower in this
                    // column.
                    if ((height - y) < verticalBorderHeight) {
                        // 下半部分已不够选项高度
                        break;
                    }
                }
            }
        }

        if (found) {
            // The cells are scored on a second binarization of the original image, using blur 3
            // and radius 31.
            int binaryGrid2[][] = this.binarizeRegion(
                image, null, 3, 31);
            // 拆解选项状态
            int blackPixelThreshold = 0;
            ChoiceResult result = new ChoiceResult(optionWidth, optionHeight);
            Option options[] = new Option[optionCount];
            Rect rect;
            List<Point> blackPoints;
            for (int i = 0; i < optionCount; ++i) {
                // Cells sit side by side with no gap from the seed. Example: seed (5, 8) and
                // optionWidth 20 put cell 2 at x 45.
                rect = new Rect(
                    (int) seed.x + i * optionWidth, (int) seed.y,
                    optionWidth, optionHeight);
                blackPoints = ImageOps.findPixels(
                    binaryGrid2, blackPixelThreshold, rect,
                    optionWidth, optionHeight + 6, 2);
                options[i] = new Option(blackPoints.size(), rect, new Point(
                    (int) seed.x + i * optionWidth + optionWidth / 2,
                    (int) seed.y + optionHeight / 2));

                Core.rectangle(debugImage, rect.tl(), rect.br(),
                    redColor, 2);
            }
            result.options = options;
            // Type 6 allows several selections; every other type asks for a single choice.
            if (itemType == 6) {
                selectedIndices = result.getMultipleIndex2();
            } else {
                selectedIndices = result.getSingleChoiceResult2();
            }
        }
        return selectedIndices;
    }

    /**
     * Finds the block row above the choice grid, turns each block center into the first option
     * center of its column and dispatches on orderType. Every item answer is filled in place by
     * the row or column reader.
     */
    public List<ExerciseAnswer> recognizeChoice(Mat image, Choice info) {
        // Stored for retryOptionRecognition, which crops from this image during the readers below.
        this.sourceImage = image;
        this.choice = info;
        List<Point> bCenters;
        // First attempt: blur 3, radius 45, constant 14, looking for one block per option column.
        int[][] binaryGrid = binarize(image, info.rect, 3, 45, 0, 14, true);

        // 寻找黑块的中心位置
        Core.rectangle(debugImage, info.blockPiecesRect.tl(),
            info.blockPiecesRect.br(), redColor, 1);
        bCenters = findBlocksAlongX(binaryGrid,
            info.blockPiecesRect, info.optionWidth, info.optionHeight,
            info.optionCount);

        // The fallback re-binarizes a prepared crop and scans its block row left to right again.
        if (bCenters.size() != info.optionCount) {
            // Fallback as in the student ID reader; a second count mismatch throws a
            // RuntimeException.
            System.out.println("recognizeChoice " + bCenters.size());
            Mat inputImage = ImageOps.crop(image, info.rect);
            ImageOps.prepareRegion(inputImage,
                info.blockPiecesRect, 60);
            System.out.println("type:" + inputImage.type());
            binaryGrid = binarize(inputImage, null, 2, 45, 140, 14, true);
            bCenters = findBlocksAlongX(binaryGrid,
                info.blockPiecesRect, info.optionWidth, info.optionHeight,
                info.optionCount);
            if (bCenters.size() != info.optionCount) {
                throw new RuntimeException();
            }
        }

        int optionVOffset = info.optionHeight / 2; // 半个选项高度
        int blockPieceOptionOffset = info.blockPieceOptionSpace; // 选项布局上方的黑块与第一个选项之间的间距
        // Example: optionHeight 12 and block spacing 8 move each block center 20 pixels down to
        // the first option row.
        int pixelOffset = optionVOffset + blockPieceOptionOffset
                        + optionVOffset;

        Point[] optionsTopLeft = new Point[info.optionCount];
        // This moves the block center Points themselves, and bCenters is not read afterwards.
        for (int i = 0; i < bCenters.size(); i++) {
            optionsTopLeft[i] = bCenters.get(i);
            optionsTopLeft[i].y = bCenters.get(i).y
                            + pixelOffset;
        }

        List<ExerciseAnswer> exerciseList;
        // Any orderType other than 0 or 1 returns null rather than a list.
        if (info.orderType == 0) {
            // 按列读取,先确定第一个选项的位置，左上角
            exerciseList = recognizeOptionColumns(binaryGrid, info,
                optionsTopLeft);
        } else if (info.orderType == 1) {
            // 按行读取,先确定第一个选项的位置，左上角
            exerciseList = recognizeOptionRows(binaryGrid, info,
                optionsTopLeft);
        } else {
            exerciseList = null;
        }
        return exerciseList;
    }



    /**
     * Builds answers from item rectangles given in sourceImage coordinates. For objective items
     * (types 1, 6, 7, 8) the marks in each rectangle are recognized and mapped to option IDs. For
     * every other type each rectangle is cropped, saved as an image, and the answer holds its file
     * URI.
     */
    public List<ExerciseAnswer> recognizeTopic(Mat sourceImage, Topic info) {
        List<ExerciseAnswer> exerciseList = new ArrayList<ExerciseAnswer>();
        // The file name is appended to this path without a separator, so the directory string
        // needs its own trailing separator for files to land inside it.
        String saveDirPath = AppConfig.imageDir;
        File saveDirFile = new File(saveDirPath);
        if (!saveDirFile.exists()) {
            saveDirFile.mkdirs();
        }
        for (Exercise exercise : info.exercise) {
            List<Item> items = exercise.item;
            ExerciseAnswer exerciseAnswer = new ExerciseAnswer(exercise.id,
                exercise.type, exercise.num);
            // 题
            for (int i = 0, len = items.size(); i < len; i++) {
                Item item = items.get(i);
                ItemAnswer itemAnswer = new ItemAnswer(item.id, item.type,
                    item.num);
                List<Rect> rects = item.rects;
                List<Integer> subjectives = item.subjectives;
                // 每一个小题有可能有多个空，获取矩形可以得到空在试卷上的位置
                if (rects.size() > 0) {
                    for (int k = 0; k < rects.size(); ++k) {
                        Rect rect = rects.get(k);
                        // With several rectangles, each one's selections are appended to the same
                        // ItemAnswer.
                        if (item.type == 1
                                        || item.type == 6
                                        || item.type == 7
                                        || item.type == 8) {
                            System.out.println("第" + exercise.num + "-" + item.num
                                            + "题");
                            itemAnswer.optionsnum = item.optionsnum;
                            // The contour search runs first, and the border scan is tried when it
                            // finds no strip.
                            List<Integer> selectedIndices = recognizeOptionsInRect(
                                sourceImage, rect,
                                info.optionWidth, info.optionHeight,
                                item.optionsnum, item.type);
                            // A missing option list aborts the whole topic with a
                            // RuntimeException.
                            if (item.optionsIDs.size() <= 0) {
                                throw new RuntimeException();
                            }
                            itemAnswer.optionsIDs = item.optionsIDs;
                            for (int q = 0; q < selectedIndices.size(); q++) {
                                itemAnswer.option.add(item.optionsIDs.get(selectedIndices
                                    .get(q)));
                            }
                        } else {
                            // Each rectangle k of a non-objective item produces one crop and one
                            // SubjectiveAnswer.
                            Mat subImage = ImageOps.crop(
                                sourceImage, rect);
                            // Exercise number, item number and k keep names apart within one
                            // millisecond, for example 1700000000000-3-2-0.jpg.
                            String fileName = System.currentTimeMillis() + "-"
                                    + exercise.num + "-" + item.num + "-" + k
                                    + ".jpg";
                            File saveFile = new File(saveDirPath + fileName);
                            // Runs asynchronously on the executor, so the file may not exist yet
                            // when the answer list is returned.
                            executor.execute(new SaveCropTask(this,subImage,saveFile));
                            SubjectiveAnswer subjectiveAnswer = new SubjectiveAnswer();
                            subjectiveAnswer.answer = "file://" + saveFile.getAbsolutePath();
                            // subjectives must hold an ID for every rectangle index k.
                            subjectiveAnswer.subjectiveID = subjectives.get(k);
                            itemAnswer.answers.add(subjectiveAnswer);
                        }
                    }
                } else {
                    // An item with no rectangles throws only when it still carries a rect.
                    if (item.rect != null) {
                        throw new RuntimeException();
                    }
                }
                exerciseAnswer.items.add(itemAnswer);
            }
            // Exercises whose item list stayed empty are left out of the result.
            if (exerciseAnswer.items.size() > 0) {
                exerciseList.add(exerciseAnswer);
            }
        }
        return exerciseList;
    }

    /**
     * Example: rect (100, 200, 80, 12) is widened to (96, 192, 88, 35), 8 pixels above, 15 below
     * and 4 on each side, so the contour search sees the whole border. If that finds nothing, the
     * original rect with its left edge moved in 2 pixels goes straight to the border scan.
     */
    public List<Integer> recognizeOptionsInRect(Mat img, Rect rect,
            int optionWidth, int optionHeight, int optionCount, int itemType) {
        List<Integer> selectedIndices;
        // 修正矩形上下，跳过可能存在的附加选项说明
        Rect correctedRect = rect.clone();
        correctedRect.y -= 8;
        correctedRect.height += 23;
        correctedRect.x -= 4;
        correctedRect.width += 8;
        Mat subImage = ImageOps.crop(
            img, correctedRect);
        selectedIndices = recognizeByContour(subImage, optionWidth, optionHeight,
            optionCount,itemType);
        if (selectedIndices == null) {
            // 修正矩形遮挡边框左侧部分
            correctedRect = rect.clone();
            // Example: (100, 200, 80, 12) becomes (102, 200, 78, 12); the right edge stays where
            // it was.
            correctedRect.x += 2;
            correctedRect.width -= 2;
            subImage = ImageOps.crop(img, correctedRect);
            selectedIndices = recognizeOptionStrip(subImage,
                optionWidth, optionHeight, optionCount,itemType);
        }
        return selectedIndices;
    }



    /**
     * binarize with constant 8 for the option strip; the crop is skipped when rect is null.
     */
    public int[][] binarizeRegion(final Mat image, Rect rect, int blurSize, int radius) {
        return binarize(image, rect, blurSize, radius, 140, 8, false);
    }

    /**
     * Crops when rect is given, converts to one gray channel, blurs if blurSize is positive and
     * adaptively thresholds with radius and m. The grid is read before the same Mat is converted
     * to BGRA in place to become the debug image.
     */
    public int[][] binarize(final Mat grayImage, Rect rect, int blurSize,int radius, int n, double m, boolean isJustSave) {
        Mat inputImage = grayImage;
        if(rect != null) {
            inputImage = ImageOps.crop(grayImage, rect);
        }
        // Works on the crop, or on the caller's Mat itself when rect is null.
        if(inputImage.channels() != 1) {
            Imgproc.cvtColor(inputImage, inputImage, Imgproc.COLOR_BGR2GRAY,1);
        }
        if (blurSize > 0) {
            ImageOps.blur(inputImage, blurSize);
        }
        ImageOps.adaptiveThreshold(inputImage, inputImage, radius, m);

        // The grid has to be taken here, since the next lines turn inputImage into four channels.
        int grid[][] = binarizer.toGrid(inputImage);
        this.debugImage = inputImage;
        Imgproc.cvtColor(this.debugImage,this.debugImage,Imgproc.COLOR_GRAY2BGRA,4);
        return grid;
    }

    /**
     * The vertical layout of recognizeStudentId: ten blocks run down the right side and each pass
     * samples one column of ten bubbles, then steps every point left. Digits are still emitted
     * from the last pass to the first.
     */
    public String recognizeStudentIdV2(Mat image, StudentIDInfo info) {
        System.out.println("recognizeStudentIDV2");
        int[][] binaryGrid = binarize(
            image, info.rect, 2, 45, 140, 14, false);
        Core.rectangle(debugImage, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), redColor, 1);
        // 寻找黑块的中心位置
        List<Point> centers = findBlocksAlongY(binaryGrid,
            info.blockPiecesRect, info.optionWidth,
            info.optionHeight, 10);
        // Same fallback as the horizontal version: rebinarize a prepared crop and throw if ten
        // blocks are still not found.
        if (centers.size() != 10) {
            System.out.println("recognizeStudentIDV2");
            Mat subImage = ImageOps.crop(
                image, info.rect);
            ImageOps.prepareRegion(subImage,
                info.blockPiecesRect, 60);
            binaryGrid = binarize(
                subImage, null, 2, 45, 140, 14, false);
            centers = findBlocksAlongY(binaryGrid,
                info.blockPiecesRect, info.optionWidth,
                info.optionHeight, 10);
            if (centers.size() != 10) {
                System.out.println("bCenters " + centers.size());
                throw new RuntimeException();
            }
        }
        // Horizontal distance from a block center to the nearest bubble column's center, for
        // example 10 + 8 + 10 = 28 with optionWidth 20.
        int optionsOffset = info.optionWidth / 2 + info.blockPieceOptionSpace
                        + info.optionWidth / 2;
        final Point[] optionsTopLeft = new Point[10];
        for (int y = 0; y < centers.size(); ++y) {
            optionsTopLeft[y] = centers.get(y);
            optionsTopLeft[y].x = centers.get(y).x
                            - optionsOffset;
        }
        // Step between bubble columns; every pass moves the points left by this amount.
        int horizontalOffset = info.optionWidth + info.optionHSpace;
        List<int[]> optionsGrid = new ArrayList<int[]>();
        // total 列
        System.out.println("total " + info.total);
        for (int k = 0; k < info.total; ++k) {
            int digitScores[] = new int[10];
            // 10个纵向的选项
            for (int j = 0; j < optionsTopLeft.length; ++j) {
                Rect rect;
                Core.circle(debugImage, optionsTopLeft[j], 2, greenColor,1);
                Point tl = optionsTopLeft[j];
                double x = tl.x;
                double y = tl.y;
                // Unlike the horizontal version, the sample square is centered exactly on the
                // point.
                double sampleHeight = info.optionHeight * 0.8;
                double sampleWidth = info.optionHeight * 0.8;
                double tlX = tl.x - sampleWidth / 2.0;
                double tlY = tl.y - sampleHeight / 2.0;
                tl.x = tlX;
                tl.y = tlY;
                Size sampleSize = new Size(sampleWidth, sampleHeight);
                rect = new Rect(tl, sampleSize);
                Core.rectangle(debugImage, rect.tl(), rect.br(), greenColor, 1);
                List<Point> blackPoints = ImageOps.findPixels(
                    binaryGrid, 0, rect, info.optionWidth + 4, info.optionHeight + 4, 2);

                if (blackPoints.size() <= 5
                    && rect.height == sampleSize.height
                    && rect.width == sampleSize.width) {
                    rect.y -= 2;
                    rect.height += 3;
                    blackPoints = ImageOps.findPixels(
                        binaryGrid, 0, rect, info.optionWidth + 4, info.optionHeight + 4, 2);
                    digitScores[j] = (int) (blackPoints.size() + (sampleWidth * sampleHeight));
                } else {
                    digitScores[j] = blackPoints.size();
                }

                // Same strip check as the horizontal version: a wide, under-45 %-black rect has
                // the strip's white pixels added to the digit's score.
                if (rect.width > info.optionWidth+1) {
                    // 自判定图像可能有问题，再测一次
                    Option startOption = new Option(blackPoints.size(), rect,new Point(x, y));
                    System.out.println("扫描块面积 " + startOption.area);
                    System.out.println("startRect.area() " + rect.area());
                    if (startOption.area < (rect.area() * 0.45)) {
                        double narrowH = info.optionHeight * 0.8;
                        double narrowW = info.optionWidth * 0.3;
                        Size dSize = new Size(narrowW, narrowH);
                        tl.x = tl.x + (sampleWidth - narrowW)/2;
                        Rect narrowRect = new Rect(tl, dSize);
                        Core.rectangle(debugImage, narrowRect.tl(),
                            narrowRect.br(), greenColor, 1);
                        List<Point> narrowBlackPoints = ImageOps.findPixels(binaryGrid,
                            0, narrowRect, (int) narrowW, (int) narrowH, 0);
                        System.out.println("反光了,黑点太少.......... ");
                        startOption.area = startOption.area + (int) (narrowW * narrowH) - narrowBlackPoints.size();
                        digitScores[j] = startOption.area;
                        System.out.println("扫描块面积 " + startOption.area);
                    }
                }
                Core.rectangle(debugImage, rect.tl(), rect.br(), greenColor, 1);
                // Re-centers with each axis clamped to within 1 pixel of the old center, then
                // steps left one column. A zero coordinate keeps the old center.
                optionsTopLeft[j] = ImageOps.center(
                    blackPoints);
                if (optionsTopLeft[j].x != 0 && optionsTopLeft[j].y != 0) {
                    if (Math.abs(optionsTopLeft[j].x - x) >= 2) {
                        if (optionsTopLeft[j].x < x) {
                            optionsTopLeft[j].x = x - 1;
                        } else {
                            optionsTopLeft[j].x = x + 1;
                        }
                    }
                    if (Math.abs(optionsTopLeft[j].y - y) >= 2) {
                        if (optionsTopLeft[j].y < y) {
                            optionsTopLeft[j].y = y - 1;
                        } else {
                            optionsTopLeft[j].y = y + 1;
                        }
                    }
                    optionsTopLeft[j] = new Point(optionsTopLeft[j].x
                            - horizontalOffset, optionsTopLeft[j].y);
                } else {
                    optionsTopLeft[j] = new Point(x - horizontalOffset, y);
                }
            }
            optionsGrid.add(digitScores);
        }
        String studentID = "";
        // 输出结果
        for (int i = optionsGrid.size() - 1; i >= 0; --i) {
            int opts[] = optionsGrid.get(i);
            int max = 0, id = -1;
            // Same decoding as recognizeStudentId: strictly above 0.7 option areas, ties keep the
            // lower digit, and unclear positions are dropped.
            int threshold = (int) (info.optionHeight
                    * info.optionWidth * 0.7);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < opts.length; ++j) {
                sb.append(j).append("=").append(opts[j]).append(" ");
                if (opts[j] > max && opts[j] > threshold) {
                    max = opts[j];
                    id = j;
                }
            }
            if (id >= 0) {
                studentID += id;
            }
            System.out.println(sb);
            System.out.println((i + 1) + ".max = " + id);
        }

        System.out.println("studentID = " + studentID);

        return studentID;
    }


    /**
     * Locates the options area by its contour and recognizes the options in it.
     * @param baseImage image containing the options area
     * @return the selected option indices, or null if the area was not found
     */
    public List<Integer> recognizeByContour(Mat baseImage, int optionWidth, int optionHeight,
            int optionCount,int itemType) {
        // Returns the border scan's list when a wide enough outline is found. It returns null when
        // none is found or the outline is too narrow, and recognizeOptionsInRect then falls back.
        List<Integer> selectedIndices = new ArrayList<Integer>();
        Mat smoothed = baseImage.clone();
        Mat thresholded = new Mat();
        if(smoothed.channels() != 1) {
            Imgproc.cvtColor(smoothed,smoothed,Imgproc.COLOR_BGR2GRAY,1);
        }
        ImageOps.blur(smoothed, 2);
        // Example: optionWidth 20, 4 options, height 12 give a strip 80 wide and 960 in area;
        // outlines between 768 and 1920 are looked for.
        int optionsWholeWidth = optionWidth * optionCount;
        int optionsArea = optionsWholeWidth * optionHeight;
        // An erosion followed by a dilation with a 2 × 2 kernel, an opening applied before
        // thresholding.
        Mat st = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new Size(2,2));
        Imgproc.erode(smoothed,smoothed,st);
        Imgproc.dilate(smoothed,smoothed,st);
        MatOfPoint contour = null;
        //自适应
        for (int i = 0; i < 5; i++) {
            // Radii 35, 45, 55, 65 and 75 are tried in turn with constant 6.
            ImageOps.adaptiveThreshold(smoothed, thresholded, 35 + i * 10, 6);
            contour = ImageOps.findContour(thresholded, (int)(optionsArea*0.8), optionsArea * 2);
            if (contour != null) {
                break;
            }
        }
        if (contour == null) {
            for (int i = 0; i < 10; i++) {
                // Fixed thresholds from 155 to 200 in steps of 5 follow when no adaptive radius
                // yields an outline.
                Imgproc.threshold(smoothed,thresholded,155+i * 5,255,Imgproc.THRESH_BINARY);
                contour = ImageOps.findContour(thresholded, (int)(optionsArea*0.8), optionsArea * 2);
                if (contour != null) {
                    break;
                }
            }
        }
        // Shows the last thresholded image tried, whether or not an outline was found.
        debugImage = thresholded;
        if (contour != null) {
            Rect bounds = Imgproc.boundingRect(contour);

            // The outline must be at least as wide as all options together, for example 80 pixels.
            if (bounds.width >= optionsWholeWidth) {
                // Example in a 100 × 30 image: bounds (3, 1, 84, 14) become (1, 0, 88, 18); the
                // top and left move out by up to 2, and the size grows by 4 unless that would pass
                // the image edge.
                bounds.y = Math.max(0, bounds.y - 2);
                if (baseImage.height() > (bounds.y + bounds.height + 4)) {
                    bounds.height += 4;
                } else {
                    bounds.height = baseImage.height() - bounds.y;
                }
                bounds.x = Math.max(0, bounds.x - 2);
                if ((baseImage.width() > bounds.x + bounds.width + 4)) {
                    bounds.width += 4;
                } else {
                    bounds.width = baseImage.width() - bounds.x;
                }
                Mat subImage = ImageOps.crop(baseImage, bounds);
                // The border scan runs on the padded crop, and its list, empty or not, is
                // returned.
                selectedIndices = recognizeOptionStrip(subImage, optionWidth, optionHeight,optionCount,itemType);
                return selectedIndices;
            } else {
                System.out.println("选项宽度不够:" + bounds.width);
            }
        } else {
            System.out.println("没找到选项");
        }
        return null;
    }
}
