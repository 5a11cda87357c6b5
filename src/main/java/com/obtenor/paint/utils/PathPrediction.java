/*
 * Predicts where a stylus stroke will be a short moment ahead and stores that point for
 * getTargetX, getTargetY and getAngle. onTouch screens each event, keeps a copy of recent events
 * and passes most of them to onTouch2, which gathers up to MIN_POINTS positions in mHisPoints.
 * From the bend, step length, speed change and pressure change, onTouch2 scales the latest
 * averaged step into an offset from the newest point. Much of the state (last event, last steps,
 * levels, counters) carries across calls and is reset when an ACTION_DOWN reaches onTouch2, so
 * events must arrive in order, starting with a down. LeastSquare and PolynomialSoluter fit a
 * polynomial by least squares and do not touch the prediction state.
 */
package com.obtenor.paint.utils;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.geometry.Point2D;

import java.util.ArrayList;
import java.util.List;

public class PathPrediction {

    /**
     * Number of history points needed before onTouch2 predicts anything. It is also the size
     * mHisPoints is trimmed to, and the threshold calAgain needs in motionEventStack.
     */
    public static final int MIN_POINTS = 9;

    /**
     * Multiplier applied to the final offset from the newest point: 1.0 keeps it, 0 puts the
     * target on the newest point.
     */
    public float predictionFactor = 1.0f;

    /**
     * 首先记录历史点的坐标，最多记录9个
     */
    private List<PointF> mHisPoints = new ArrayList<>();

    /**
     * Counts successive predictions whose speed ratio fell below 0.9. It resets when the ratio
     * exceeds 0.98 and is left unchanged in between.
     */
    private int slowDownCount = 0;

    private MotionEvent mLastEvent = null;

    /**
     * Raw event-to-event steps from the previous two predicting calls. They are set to NaN on a
     * down, so the three-step average only starts once both earlier steps exist.
     */
    private float lastDx = 0;
    private float lastDy = 0;
    private float lastLastDx = 0;
    private float lastLastDy = 0;
    /**
     * Last accepted position. Historical samples closer than 2 px to it are dropped while the
     * history is filling.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    /**
     * Scratch distance: holds the gap between the current and previous event while onTouch2
     * classifies the step.
     */
    private float mLastDelta = 0;
    /**
     * Previous targetLevel. It limits how far targetLevel may rise from one event to the next.
     */
    private float mLastLevel = 0;

    /**
     * 上一次采样后计算的dx和dy
     */
    private float mLastDeltaX = 0;
    private float mLastDeltaY = 0;

    private int mLastIndex = 0;
    /**
     * Previous dDX level, so that dDX moves by at most 1 per event.
     */
    private float lastIndex = 0;

    /**
     * Tracker speed saved at the last prediction. Its ratio to the current speed drives the
     * slow-down scaling of quickF and targetLevel.
     */
    private double lastVelocity = 0;

    /**
     * 这些是预测的数据
     */
    private float mTargetX = 0;
    private float mTargetY = 0;
    /**
     * Bend, in degrees from a straight line, measured at the latest prediction.
     */
    private float mAngle = 0;
    private boolean hasPrediction = false;

    /**
     * 是否是有预测数据的MOVE事件，ACTION_UP的有效
     */
    private boolean canPrediction = false;

    /**
     * When this or noSelf is true, onTouch still stores the event but skips onTouch2 for every
     * action except ACTION_UP.
     */
    private boolean supportHonorEstimate = false;

    /**
     * Copies of recent events for calAgain. onTouch removes the oldest only when there are more
     * than 9 before adding, so it holds up to 10.
     */
    private List<MotionEvent> motionEventStack = new ArrayList<>();

    public boolean noSelf = false;

    /**
     * debug
     */
    private static void dbg(String format, Object... args) {}

    private double mLastDistance = 0;

    /**
     * quickFactor used when refreshRate is above 90.
     */
    private static float bigQuickFactor = 2.1f;
    /**
     * Multiplier for baseLevel on stylus events that are not slowing. onTouch2 recomputes it from
     * refreshRate for each stylus event before using it.
     */
    private float quickFactor = 0.7f;

    /**
     * Step length of the previous predicting event. It is compared with the current step to tell
     * deceleration from acceleration.
     */
    private float beforeLastDistance = 0;

    /**
     * Pressure at the previous prediction. The previous-to-current ratio scales baseLevel down.
     */
    private float mLastPressure = 0;

    /**
     * Counts events at dDX 4 or more. Above 4 it boosts baseLevel by 1.5; it drops by one at level
     * 3 and resets at level 2 or below.
     */
    private int mKeepLevelCount = 0;

    /**
     * Fed each event in onTouch2; its x and y velocities give the speed used for diffV.
     */
    private XVelocityTracker velocityTracker = new XVelocityTracker();

    /**
     * 多少个点以内，跳跃比较大，属于快速划线阶段。
     */
    private int quickLineCount = 0;

    /**
     * 计算2个线段方向的夹角（弧度）
     * @param p1 p2确定线段的左端点
     * @param p2
     * @param p3 p3, p4确定线段的右端点
     * @param p4
     * @return
     */
    public static double angleBetween2Lines(PointF p1, PointF p2, PointF p3, PointF p4) {
        // Returns the direction angle of p2→p1 minus that of p4→p3, in radians and not wrapped, so
        // results lie in (-2π, 2π). Example: p1-p2 along +x (0) and p3-p4 along +y (π/2) gives
        // -π/2.
        double angle2 = Math.atan2((p1.y - p2.y), (p1.x - p2.x));
        double angle1 = Math.atan2((p3.y - p4.y), (p3.x - p4.x));

        double angle = (angle2 - angle1);

        return angle;
    }

    /**
     * Angle at p2 between p2→p1 and p2→p3, in degrees from 0 to 180. Points in a straight line
     * with p2 in the middle give 180.
     */
    public static double angleBetween2LinesC(Point2D p1, Point2D p2, Point2D p3) {
        double x1 = p1.x - p2.x;
        double y1 = p1.y - p2.y;
        double x2 = p3.x - p2.x;
        double y2 = p3.y - p2.y;

        // If p1 or p3 equals p2, a length is zero and the result is NaN. Rounding that pushes cosV
        // just past ±1 also gives NaN from acos.
        double cosV = (x1 * x2 + y1 * y2) /
                (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));

        return Math.toDegrees(Math.acos(cosV));
    }

    /**
     * Display refresh rate in Hz. It is static, so it is shared by every instance, and it selects
     * quickFactor and maxLineCount.
     */
    private static float refreshRate = 60f;

    public static void setRefreshRate(float rate) {
        refreshRate = rate;
    }

    /**
     * Returns true, so every branch guarded by it takes its true side: minMoveDistance is 4, the
     * mid and max distances are halved, and the straight-line base is 5.
     */
    public static boolean quickRefresh() {
        return true;
    }
    /**
     * Drops the oldest point if there is one, then appends. A non-empty list keeps its size; an
     * empty list grows to one.
     */
    public void addPoint(float x, float y) {
        if (!mHisPoints.isEmpty()) {
            mHisPoints.remove(0);
        }
        mHisPoints.add(new PointF(x, y));
    }

    /**
     * Replays the stored copies through onTouch2, oldest first, when at least 9 are held. The
     * replay feeds the velocity tracker and the per-stroke state again. The stack is left as it
     * is.
     */
    public boolean calAgain(PanelManager panelManager) {
        if (motionEventStack.size() >= MIN_POINTS) {
            for (MotionEvent me : motionEventStack) {
                onTouch2(panelManager, me);
            }

            return true;
        }

        return false;
    }

    public boolean canPrediction() {
        return canPrediction;
    }

    /**
     * Clears history points and stored events only. Steps, levels, velocity and counters stay
     * until the next down reaches onTouch2.
     */
    public void clearPoints() {
        mHisPoints.clear();
        motionEventStack.clear();
    }

    public float getAngle() {
        return mAngle;
    }

    public float getTargetX() {
        return mTargetX;
    }

    public float getTargetY() {
        return mTargetY;
    }

    public boolean isHasPrediction() {
        return hasPrediction;
    }

    /**
     * 外部调用的方法
     */
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        // Both flags start false, so an event rejected below reports no prediction.
        boolean calculate = false;
        canPrediction = false;
        hasPrediction = false;

        float savedTargetX = 0;
        float savedTargetY = 0;

        // Only the first pointer's tool type is checked.
        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }

        // 有可能是手掌的事件
        if ((event.getEdgeFlags() & 0x800) != 0) {
            return false;
        }

        // Trims before adding, so after the add the list holds at most 10 copies.
        if (motionEventStack.size() > MIN_POINTS) {
            motionEventStack.remove(0);
        }

        // A copy is stored because the framework may recycle the dispatched MotionEvent once
        // handling returns.
        motionEventStack.add(MotionEvent.obtain(event));

        int finalAction = event.getActionMasked();
        // Whichever device branch runs, quickFactor ends as 2.5 on a down. For stylus events
        // onTouch2 replaces it from refreshRate before it is used.
        if (finalAction == MotionEvent.ACTION_DOWN) {
            if (event.getDevice() != null && PanelUtils.isXiaomiDevice) {
                quickFactor = 1.6f;
            } else if (PanelUtils.isHonorDevice) {
                quickFactor = 2.1f;
            } else {
                quickFactor = 2.1f;
            }
            quickFactor = 2.5f;
        }

        // ACTION_UP always runs onTouch2 and returns its result directly, even when the flags at
        // 219 would skip it.
        if (finalAction == MotionEvent.ACTION_UP) {
            return onTouch2(panelManager, event);
        }

        if (hasPrediction && canPrediction) {
            savedTargetX = getTargetX();
            savedTargetY = getTargetY();
            calculate = true;
        }
        // Otherwise the event is only stored and no new target is computed.
        if (!supportHonorEstimate && !noSelf) {
            onTouch2(panelManager, event);
        }
        if (calculate) {
            mTargetX = savedTargetX;
            mTargetY = savedTargetY;
        }

        return true;
    }

    public boolean onTouch2(PanelManager panelManager, MotionEvent event) {
        // Without a panel manager there is no context for the dp-to-pixel conversion, so the call
        // ends with no state changed.
        if (panelManager == null) {
            return false;
        }

        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }

        boolean hasCalculate = false;
        // The tracker is fed before a down resets anything else. The speed is the length of its x
        // and y velocity vector.
        velocityTracker.addMovement(event);
        double velocity = Utils.pointDistance(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());

        final int finalAction = event.getActionMasked();

        float X = event.getX();
        float Y = event.getY();

        // A down starts a new stroke: it clears the history, counters and reference positions, and
        // makes a copy of this event the reference for the next step.
        if (finalAction == MotionEvent.ACTION_DOWN) {
            slowDownCount = 0;
            lastDx = lastDy = lastLastDx = lastLastDy = Float.NaN;

            mHisPoints.clear();

            mKeepLevelCount = 0;

            // Zeroed first, then overwritten with the down position on the next lines, so the
            // first historical sample is measured from the pen-down point.
            mLastDelta = mLastY = mLastX = 0;
            mLastDeltaX = mLastDeltaY = 1;

            mLastX = X;
            mLastY = Y;

            mLastEvent = MotionEvent.obtain(event);

            beforeLastDistance = 0;

            mLastIndex = 1;

            mLastDistance = 0;

            mLastLevel = 0;

            mLastPressure = event.getPressure();
        }

        dbg("history: " + event.getHistorySize());
        // Since quickRefresh() returns true this is 4. It is compared only with 2 when choosing
        // the final flags.
        int minMoveDistance = quickRefresh() ? 4 : 2;
        // 如果 > 0 说明有点位移，直接处理为下一个预测的跨度

        if (event.getHistorySize() > 0) {
            // Historical samples are merged only while fewer than 4 points exist; after that only
            // the current position is added. On a down the first sample is kept as is. Later
            // samples within 2 px of the last accepted one are skipped, and each kept sample
            // becomes the new reference.
            if (mHisPoints.size() < 4) {
                for (int h = 0; h < event.getHistorySize(); h++) {
                    float historicalX = event.getHistoricalX(h);
                    float historicalY = event.getHistoricalY(h);


                    if (finalAction == MotionEvent.ACTION_DOWN && h == 0) {
                        mHisPoints.add(new PointF(historicalX, historicalY));
                    } else {
                        mLastDelta = (float) Utils.pointDistance(historicalX, historicalY, mLastX, mLastY);
                        if (mLastDelta < 2) {
                            continue;
                        }
                        mLastX = historicalX;
                        mLastY = historicalY;
                        mHisPoints.add(new PointF(historicalX, historicalY));
                    }
                }
            }

            // The current position is appended even if it is close to the previous one, so the
            // newest point is always this event's position.
            mHisPoints.add(new PointF(event.getX(), event.getY()));

        } else {
            mHisPoints.add(new PointF(event.getX(), event.getY()));
        }

        int count = mHisPoints.size();

        // Keeps the newest MIN_POINTS points. Example: with 12 points the 3 oldest are removed.
        if (count >= MIN_POINTS && count != MIN_POINTS) {
            // 只保留MIN_POINTS个点
            for (int i = count; i > MIN_POINTS; --i) {
                PointF pf = mHisPoints.remove(0);
            }
        }

        count = mHisPoints.size();

        dbg("COUNT = " + mHisPoints.size());

        // Prediction needs a full history and a reference event. Otherwise only the reference is
        // updated at the end.
        if (mLastEvent != null && count >= MIN_POINTS) {
            // 生效标志
            hasPrediction = true;

            // 跨度
            float dx = event.getX() - mLastEvent.getX(),
                    dy = event.getY() - mLastEvent.getY();

            // Once two earlier steps exist, the step used is the mean of the last three. Example:
            // x steps 3, 6 and 9 give 6.
            float sDx = dx, sDy = dy;

            if (!Float.isNaN(lastDx) && !Float.isNaN(lastDy) &&
                    !Float.isNaN(lastLastDx) && !Float.isNaN(lastLastDy)) {
                sDx = (lastDx + dx + lastLastDx) / 3;
                sDy = (lastDy + dy + lastLastDy) / 3;
            }

            // Shifts the step window: the current raw step becomes lastDx and the old lastDx
            // becomes lastLastDx.
            lastLastDx = lastDx;
            lastLastDy = lastDy;
            lastDx = dx;
            lastDy = dy;

            // Divides by the number of batched samples to get a per-sample step; no history counts
            // as 1. Example: sDx 12 over 3 samples gives 4.
            int historySize = event.getHistorySize();
            if (historySize <= 0) {
                historySize = 1;
            }

            float realIndexX = sDx / historySize;
            float realIndexY = sDy / historySize;

            // Newest point, and the point two before it as the first candidate for the middle
            // vertex.
            PointF lastPoint = mHisPoints.get(count - 1);

            PointF lastPoint2 = mHisPoints.get(count - 3);

            PointF lastPoint3 = null;

            int step = 4;


            // When the candidate coincides with the newest point, the search moves further back.
            // It starts at count-5; at count 9 it tries indexes 4, 3, 2 and 1. Reaching index 0
            // gives up on this event but still moves the reference forward.
            double diffDistance = Utils.pointDistance(lastPoint, lastPoint2);

            // 寻找一条线，各点之间有一定跨度
            while (diffDistance < 0.01) {
                step++;
                int pos = count - step;
                if (pos <= 0) {
                    hasPrediction = false;
                    mLastEvent = MotionEvent.obtain(event);
                    mLastY = Y;
                    mLastX = X;
                    return false;
                }
                PointF lastPoint4 = mHisPoints.get(pos);
                lastPoint2 = lastPoint4;
                diffDistance = Utils.pointDistance(lastPoint, lastPoint2);
            }

            // The older point is taken two steps further back than the last index probed. Example:
            // count 9 with no search gives index 9-6 = 3. It is clamped at index 0.
            step += 2;
            int pos = count - step;
            if (pos < 0) {
                pos = 0;
            }

            lastPoint3 = mHisPoints.get(pos);
            double diffDistance2 = Utils.pointDistance(lastPoint2, lastPoint3);
            // The same search, so the older point is apart from the middle one. Running out of
            // points again abandons the event.
            while (diffDistance2 < 0.01) {
                step++;
                pos = count - step;
                if (pos <= 0) {
                    hasPrediction = false;
                    mLastEvent = MotionEvent.obtain(event);
                    mLastY = Y;
                    mLastX = X;
                    return false;
                }
                PointF lastPoint4 = mHisPoints.get(pos);
                lastPoint3 = lastPoint4;
                diffDistance2 = Utils.pointDistance(lastPoint2, lastPoint3);
            }

            dbg("DDD %.2f, %.2f", diffDistance, diffDistance2);

            // Angle at the middle point. A value near 180 means the three points are nearly in
            // line; diff below is how far it bends from straight.
            float angle = (float) angleBetween2Lines(lastPoint, lastPoint2, lastPoint3);

            // 3dp
            float smallDistance = Utils.dpiTopixel(panelManager.getContext(), 3f);
            // 8dp
            float midDistance = Utils.dpiTopixel(panelManager.getContext(), 8f);
            // 15dp
            float maxDistance = Utils.dpiTopixel(panelManager.getContext(), 15f);

            // 23dp
            float maxDistance2 = Utils.dpiTopixel(panelManager.getContext(), 23f);

            // 34dp
            float maxDistance3 = Utils.dpiTopixel(panelManager.getContext(), 34f);

            // Halves the 8, 15 and 23 dp thresholds, so a step between 4 and 7.5 dp counts as the
            // fast-straight range.
            if (quickRefresh()) {
                midDistance /= 2;
                maxDistance /= 2;
                maxDistance2 /= 2;
            }

            // Length of this step, from the previous event to the current one.
            mLastDelta = (float) Utils.pointDistance(X, Y, mLastEvent.getX(), mLastEvent.getY());

            dbg("angle: %.2f, delta=%.2f  @@@ %.2f  <> %.2f (%.2f, %.2f @ %.2f, %.2f)",  angle, mLastDelta, maxDistance,
                    maxDistance2, X, Y, mLastEvent.getX(), mLastEvent.getY());

            boolean isPen = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;

            int deltaLevel = 1;

            if (mLastDelta < midDistance) {
                deltaLevel = -1;
            } else if (mLastDelta == midDistance) {
                deltaLevel = 0;
            }

            // 矫正一下角度
            float diff = Math.abs(angle - 180);

            // baseLevel is chosen by bend band: under 2 degrees (or NaN), under 4, under 12, under
            // 18, under 22, else 0.4. Example: a straight stroke whose step lies between the mid
            // and max distance gets 5 + 3 + 1 + 2 = 11, since isPen is true after the stylus check
            // at the top.
            float baseLevel;

            if ((diff < 2) || Float.isNaN(diff)) {
                // 接近180度，接近于直线
                baseLevel = quickRefresh() ? 5f : 2f;

                if (mLastDelta > midDistance && mLastDelta < maxDistance) {
                    baseLevel = baseLevel + 3;
                    if (quickRefresh()) {
                        baseLevel += 1;
                    }
                    if (isPen) {
                        baseLevel = baseLevel + 2;
                    }
                }
            } else if (diff < 4) {
                baseLevel = quickRefresh() ? 4f : 2f;
                if (mLastDelta > midDistance && mLastDelta < maxDistance) {
                    baseLevel += 2;
                }
            } else if (diff < 12) {
                if (mLastDelta > midDistance && mLastDelta < maxDistance) {
                    baseLevel = 2.5f;
                } else {
                    baseLevel = 1f;
                }
            } else if (diff < 18) {
                baseLevel = 1.5f;
            } else if (diff < 22) {
                baseLevel = 1f;
            } else {
                baseLevel = 0.4f;
            }

            if (!quickRefresh()) {
                if (mLastDelta > maxDistance2) {
                    baseLevel = 0.5f;
                } else if (mLastDelta > maxDistance3) {
                    baseLevel = 0.08f;
                }
            }

            // Compares the previous step with this one: a ratio above 1 means the pen covered less
            // ground this time.
            double lastDistance = beforeLastDistance;

            double ratio = Math.abs(lastDistance) / Math.abs(mLastDelta);
            dbg("xxx : " + ratio + ", " + lastDistance + ", " + baseLevel);

            // < 0 表示明显减速
            int obviousLevel = 0;

            // Saved before the classification, so the next event compares against this step.
            beforeLastDistance = mLastDelta;

            // A ratio in (1.2, 1.3] counts as a clear slowdown: minus 1, and 0.5 if the result
            // goes negative. Example: previous step 13 px, current 10 px gives a ratio of 1.3.
            // Above 1.3, baseLevel drops by 2 and is capped at 1.
            if ((Math.abs(lastDistance) / Math.abs(mLastDelta) > 1.2) &&
                    (ratio <= 1.3) &&
                    (Math.abs(mLastDelta) < Math.abs(lastDistance))) {
                // 明显减速
                baseLevel = quickRefresh() ? baseLevel - 1 : baseLevel - 2;
                if (baseLevel < 0) {
                    baseLevel = 0.5f;
                }

                obviousLevel = -1;
            } else if ((Math.abs(lastDistance) / Math.abs(mLastDelta) > 1.3) &&
                    (Math.abs(mLastDelta) < Math.abs(lastDistance))) {
                //有惯性减速
                baseLevel = baseLevel - 2;
                if (baseLevel >= 1) {
                    baseLevel = 1f;
                }

                obviousLevel = -1;
            } else if ((Math.abs(lastDistance) / Math.abs(mLastDelta) > 1.5) &&
                    (Math.abs(mLastDelta) < Math.abs(lastDistance))) {
                //有惯性减速
                baseLevel = baseLevel - 2;
                if (baseLevel >= 1) {
                    baseLevel = 1f;
                }

                obviousLevel = -1;
            } else {
                // 加速
                if (Math.abs(mLastDelta) / Math.abs(lastDistance) > 1 &&
                        (mLastDelta > lastDistance)) {
                    baseLevel = baseLevel + 3;

                    obviousLevel = 1;
                } else {
                    if ((mLastDelta - lastDistance) < -2) {
                        baseLevel = baseLevel * 0.8f;

                        obviousLevel = 1;
                    }
                }
            }

            // quickFactor is 2.1 above 90 Hz, 1 below 50 Hz and 2 otherwise. Example: baseLevel 11
            // at 60 Hz, not slowing, becomes 22; when slowing it is scaled by 0.6 instead.
            if (PanelManager.isStylusEvent(event)) {
                if (refreshRate > 90) {
                    quickFactor = bigQuickFactor;
                } else if (refreshRate < 50) {
                    quickFactor = 1f;
                } else {
                    quickFactor = 2f;
                }

                if (obviousLevel >= 0) {
                    baseLevel = baseLevel * quickFactor;
                } else {
                    baseLevel = baseLevel * 0.6f;
                }
            }

            // On pen-up baseLevel is reset to 0.5.
            if (finalAction == MotionEvent.ACTION_UP) {
                baseLevel = 0.5f;
            } else if (minMoveDistance < 2 && baseLevel > 1) {
                baseLevel = 1;
                obviousLevel = -1;
            }

            // baseLevel is clamped to this range further down.
            float maxQuick = 15;
            float minQuick = 0.5f;

            dbg("firstLevel: " + baseLevel + ", " + obviousLevel);

            if (mLastEvent != null) {
                // A target is computed only when the per-sample step exceeds 0.1 px on some axis;
                // otherwise the stored target stays and hasCalculate stays false.
                if ((Math.abs(realIndexX) > 0.1 || Math.abs(realIndexY) > 0.1)) {
                    float angle3 = 0;

                    PointF lastPoint0 = new PointF(X, Y);

                    // Middle of the history (index 3 for 9 points). angle3 is how far the current,
                    // middle and oldest points bend from a line; 0 means the recent history is
                    // straight.
                    PointF lastPoint4 = mHisPoints.get(mHisPoints.size() / 2 - 1);

                    PointF fistPoint = mHisPoints.get(0);

                    // 与中间点夹角大，预测相对准确
                    // 与第一个点夹角大，说明处于边角区域
                    angle3 = 180 - (float) angleBetween2Lines(lastPoint0, lastPoint4, fistPoint);
                    angle3 = Math.abs(angle3);

                    dbg("................................... %.2f, %.2f ( " + quickRefresh(),
                            angle3, baseLevel);

                    float dDX;

                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                        baseLevel /= 3;
                        dDX = 3;
                    } else {
                        // angleLevel is 5 only for a straight history that is not slowing. Bent
                        // histories lower both angleLevel and baseLevel.
                        float angleLevel;
                        if (obviousLevel >= 0 && angle3 < 5) {
                            angleLevel = 5;
                        } else if (obviousLevel >= 0 && angle3 > 10 && angle3 < 40) {
                            baseLevel *= 0.5f;
                            angleLevel = 3;
                        } else if (angle3 > 5 && angle3 < 10) {
                            baseLevel *= 0.6f;
                            angleLevel = 3;
                        } else if (angle3 >= 49) {
                            baseLevel *= 0.6f;
                            angleLevel = 2;
                        } else {
                            angleLevel = 3;
                        }

                        // These thresholds compare mLastDelta in raw pixels, not dp.
                        if (mLastDelta < 2 && angleLevel > 2) {
                            dDX = 2;
                        } else if (mLastDelta < 15 && angleLevel > 3) {
                            dDX = 3;
                        } else if (((Math.abs(mLastDelta)) > 40 && angleLevel > 3 && angle3 > 5)
                                || (Math.abs(mLastDelta) > 40 && angleLevel > 4)
                                || (Math.abs(mLastDelta) > 20 && angleLevel > 4 && angle3 > 5)) {
                            dDX = 3;
                        } else {
                            dDX = angleLevel;
                        }

                        // A history bending more than 5 degrees caps baseLevel (at 8, or at 4
                        // above 8 degrees) and forces dDX to 2.
                        if (angle3 > 8) {
                            if (baseLevel > 4) {
                                baseLevel = 4f;
                            }
                            dDX = 2;
                        } else if (angle3 > 5) {
                            if (baseLevel > 8) {
                                baseLevel = 8f;
                            }
                            dDX = 2;
                        }

                        if (mLastDelta > 55 && dDX > 3) {
                            dDX = 3;
                        }

                        // 与上一次的等级相差不超过1
                        if (dDX - lastIndex > 1) {
                            // Example: lastIndex 2 and a new dDX of 5 gives 3.
                            dDX = lastIndex + 1;
                        } else if (lastIndex - dDX > 1) {
                            dDX = lastIndex - 1;
                        }
                    }

                    dbg("V: " + velocity + ", " + baseLevel + ", " + dDX + ", " + quickRefresh());

                    lastIndex = dDX;

                    // Levels of 4 or more extend the run; level 3 shortens it; level 2 or below
                    // ends it.
                    if (dDX >= 4) {
                        mKeepLevelCount++;
                    } else if (dDX <= 2) {
                        mKeepLevelCount = 0;
                    } else {
                        mKeepLevelCount--;
                    }

                    if (mKeepLevelCount < 0) {
                        mKeepLevelCount = 0;
                    }

                    if (mKeepLevelCount > 4) {
                        baseLevel = baseLevel * 1.5f;
                    }

                    float pressure = event.getPressure();

                    // 通过前后压力的比值，来判断是快速还是慢速
                    if (mLastPressure > 0.1f && mLastPressure < 0.99f) {
                        float ratio2 = mLastPressure / pressure;
                        dbg("pressureRatio: " + ratio2);
                        if (ratio2 > 1.5) {
                            baseLevel *= 0.6f;
                            if (dDX > 2) {
                                dDX = 2;
                            }
                        } else if (ratio2 > 1.2) {
                            baseLevel *= 0.7f;
                            if (dDX > 2) {
                                dDX = 2;
                            }
                        } else if (ratio2 > 1.1) {
                            baseLevel *= 0.8f;
                            if (dDX > 3) {
                                dDX = 3;
                            }
                        } else if (ratio2 < 0.7) {
                            baseLevel *= 0.5f;
                            if (dDX > 2) {
                                dDX = 2;
                            }
                        }
                    }

                    mLastPressure = pressure;

                    dbg("### >2@@@@@@:  " + baseLevel + ", " + dDX);
                    // Clamps baseLevel to [0.5, 15].
                    if (baseLevel >= maxQuick) {
                        baseLevel = maxQuick;
                    } else if (baseLevel < minQuick)  {
                        baseLevel = minQuick;
                    }

                    // A speed drop of more than 150 together with a bend above 20 degrees caps
                    // baseLevel at 1.5 and sets dDX to 1.
                    if (lastVelocity - velocity > 150 && diff > 20) {
                        if (baseLevel > 1.5) {
                            baseLevel = 1.5f;
                        }
                        dDX = 1;
                    }

                    // Any bend above 10 degrees resets both to 1.
                    if (diff > 10) {
                        baseLevel = 1;
                        dDX = 1;
                    }

                    // Device flags from PanelUtils choose the base of quickF and the scale of
                    // targetLevel.
                    boolean isLenovoDevice = PanelUtils.isLenovoDevice;

                    float quickBase = isLenovoDevice ? 1.1f : 1.3f;

                    float levelRelative = isLenovoDevice ? 1.2f : 1.4f;

                    if (PanelUtils.isSamSungDevice && refreshRate > 90) {
                        quickBase = 1.8f;
                    }

                    // 越偏离直线，系数越小
                    float quickF = (diff < 4 ? quickBase - Math.abs(diff / 8)
                            : quickBase - (diff < 8 ? Math.abs(diff / 6) : Math.abs(diff / 4))) * 4;

                    // quickF above is quickBase minus diff/8, diff/6 or diff/4 by band, times 4.
                    // Example: quickBase 1.3 and diff 2 give (1.3 - 0.25) × 4 = 4.2; diff 6 gives
                    // (1.3 - 1) × 4 = 1.2. diffV is the current speed over the speed at the last
                    // prediction.
                    float diffV = (float) (velocity / lastVelocity);


                    double diff2 = diffV;
                    if (diff2 < 0.9) {
                        slowDownCount++;
                    } else if (diff2 > 0.98) {
                        slowDownCount = 0;
                    }

                    dbg("scaleV: " + diffV);

                    // The harder the slowdown, the more quickF shrinks. Repeated slowdowns
                    // (slowDownCount) deepen the cut in the 0.7–0.83 band but soften it in the
                    // 0.83–0.9 band.
                    if (diffV < 0.7f) {
                        quickF *= 0.3f;
                    } else if (diffV < 0.83f) {
                        if (slowDownCount >= 2) {
                            quickF *= 0.4f;
                        } else {
                            quickF *= 0.5f;
                        }
                    } else if (diff2 < 0.9) {
                        if (slowDownCount < 3) {
                            quickF *= 0.7f;
                        } else {
                            quickF *= 0.5f;
                        }
                    }

                    // A floor of 0.2, which also replaces NaN from a NaN bend.
                    if (quickF < 0.2 || Float.isNaN(quickF)) {
                        quickF = 0.2f;
                    }

                    // Length in pixels of the smoothed per-sample step.
                    float lineLevel = (float) Utils.pointDistance(realIndexX, realIndexY);

                    // Speed-up does not enlarge the target: ratios above 1 become 1.0, or 0.8 for
                    // a jump above 1.15 when the step is longer than 3 px.
                    if (diff2 > 1) {
                        if (diffV > 1.15f && lineLevel > 3) {
                            diffV = 0.8f;
                        } else {
                            diffV = 1.0f;
                        }
                    }

                    if (PanelUtils.isSamSungDevice && refreshRate > 90) {
                        levelRelative = 1.8f;
                    }

                    double adjustedV = diffV;

                    // A speed ratio below 0.8 drops quickF straight to its floor.
                    if (adjustedV < 0.8) {
                        quickF = 0.2f;
                    }

                    // Example: diffV 1.0 with levelRelative 1.4 gives 4.2; diffV 0.9 gives 0.9 ×
                    // 0.7 × 3 × 1.4 ≈ 2.65.
                    float targetLevel = (adjustedV < 0.96 ? diffV * 0.7f : diffV) * 3 * levelRelative;

                    dbg("dx: %.2f, dy: %.2f, firstLevel=%.2f, tIndex=%f", realIndexX, realIndexY, targetLevel, quickF);

                    // Saved here, so the next ratio compares against the speed at this prediction.
                    lastVelocity = velocity;

                    dbg("## ###  # %.2f, %.2f", mLastDelta, smallDistance);

                    // The newest history point is this event's position, so the target is an
                    // offset from where the pen is now.
                    lastPoint = mHisPoints.get(count - 1);

                    // Per-sample steps over 12 px cap targetLevel at 1.8 and quickF at 1.8, and
                    // cut both further when the stroke bends.
                    if (lineLevel > 12) {
                        targetLevel *= 0.8f;
                        if (targetLevel >= 1.8f) {
                            targetLevel = 1.8f;
                        }
                        if (quickF > 1.8f) {
                            quickF = 1.8f;
                        }
                        if (diff > 8) {
                            quickF *= 0.5f;
                            targetLevel *= 0.5f;
                        } else if (diff > 4) {
                            quickF *= 0.7f;
                            targetLevel *= 0.7f;
                        }
                    } else if (Utils.pointDistance(realIndexX, realIndexY) > 3) {
                        // For steps between 3 and 12 px, quickLineCount counts straight events
                        // (bend under 4), capped at maxLineCount + 4. Below maxLineCount the
                        // stroke is treated as just starting fast and both factors are damped;
                        // bends push the count back down.
                        int maxLineCount;
                        if (PanelUtils.isSamSungDevice && refreshRate > 90) {
                            maxLineCount = 15;
                        } else if (refreshRate > 90) {
                            maxLineCount = 12;
                        } else {
                            maxLineCount = 6;
                        }

                        int lineCount = quickLineCount;
                        if (lineCount < maxLineCount) {
                            targetLevel = (float) (targetLevel * 0.8);
                            if (diff > 4) {
                                if (targetLevel >= 1.4) {
                                    targetLevel = 1.4f;
                                }
                                quickF = quickF > 1.6 ? 1.6f : quickF;
                                if (diff > 9) {
                                    quickLineCount = lineCount - 5;
                                } else if (diff > 7) {
                                    quickLineCount = lineCount - 2;
                                }
                                if (quickLineCount < 0) {
                                    quickLineCount = 0;
                                }
                            } else if (lineCount < 3) {
                                if (targetLevel >= 2.0) {
                                    targetLevel = 2.0f;
                                }
                                if (quickF > 2.0) {
                                    quickF = 2.0f;
                                }
                            }
                        } else if (diff > 7) {
                            quickF = (float) (quickF * 0.7);
                            targetLevel = (float) (targetLevel * 0.7);
                            if (targetLevel >= 2.0) {
                                targetLevel = 2.0f;
                            }
                            if (quickF > 2.0) {
                                quickF = 2.0f;
                            }
                            if (diff > 9) {
                                // Example: maxLineCount 12 and a bend of 10 subtract 6 from the
                                // count.
                                quickLineCount = lineCount - maxLineCount / 2;
                            } else if (diff > 7) {
                                quickLineCount = lineCount - maxLineCount / 3;
                            }
                            if (quickLineCount < 0) {
                                quickLineCount = 0;
                            }
                        }

                        if (diff < 4) {
                            quickLineCount++;
                            if (quickLineCount > maxLineCount + 4) {
                                quickLineCount = maxLineCount + 4;
                            }
                        }
                    }

                    // Hard ceiling on targetLevel, then a rise of at most 1 over the previous
                    // event's level.
                    if (targetLevel > 5.5f) {
                        targetLevel = 5.5f;
                    }

                    if (targetLevel - mLastLevel > 1) {
                        targetLevel = mLastLevel + 1;
                    }

                    // 刚落笔时限制预测
                    if (event.getEventTime() - event.getDownTime() < 200) {
                        // Within 200 ms of the down time, both targetLevel and quickF are capped
                        // at 2.
                        if (targetLevel > 2) {
                            targetLevel = 2;
                        }
                        if (quickF > 2) {
                            quickF = 2;
                        }
                    }

                    // A bend over 60 degrees shrinks the prediction almost to the current point.
                    if (diff > 60) {
                        targetLevel = 0.1f;
                        quickF = 0.1f;
                    }

                    mLastLevel = targetLevel;

                    dbg("_____________ %.2f, %.2f, %.2f, angle=" + diff + " @ " + quickLineCount, targetLevel, quickF,
                            Utils.pointDistance(realIndexX, realIndexY));

                    // Example: per-sample step (4, 0), quickF 2, targetLevel 4 and
                    // predictionFactor 1 give dx0 8, an offset of 8 × 4 / 4 = 8, so the target is
                    // 8 px ahead in x.
                    float dx0 = realIndexX * quickF;
                    float dy0 = realIndexY * quickF;

                    mLastDeltaX = dx0;
                    mLastDeltaY = dy0;

                    float targetX = dx0 * targetLevel / 4 * predictionFactor + lastPoint.x;
                    float targetY = dy0 * targetLevel / 4 * predictionFactor + lastPoint.y;

                    dbg("fake: " + true);

                    // 预判的目标角度
                    mAngle = diff;
                    hasPrediction = true;
                    hasCalculate = true;
                    mTargetX = targetX;
                    mTargetY = targetY;
                }
            }
        }

        mLastDelta = (float) Utils.pointDistance(X, Y, event.getX(), event.getY());
        // A copy of this event becomes the reference for the next step, whether or not a target
        // was computed.
        mLastEvent = MotionEvent.obtain(event);
        mLastY = Y;
        mLastX = X;

        // With minMoveDistance at 4, canPrediction simply mirrors hasCalculate.
        if (minMoveDistance >= 2 || finalAction == MotionEvent.ACTION_UP){
            canPrediction = hasCalculate;
        } else {
            hasPrediction = canPrediction = hasCalculate = false;
        }
        return hasCalculate;
    }

    /**
     * 计算p1-p2与p3-p2两条线段的夹角，单位为度
     */
    public static double angleBetween2Lines(PointF p1, PointF p2, PointF p3) {
        double x1 = p1.x - p2.x;
        double y1 = p1.y - p2.y;
        double x2 = p3.x - p2.x;
        double y2 = p3.y - p2.y;

        double cosV = (x1 * x2 + y1 * y2) /
                (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));

        return Math.toDegrees(Math.acos(cosV));
    }

    /**
     * 最小二乘法多项式拟合
     */
    public static class LeastSquare {

        /**
         * Coefficients a0 to a_order; null until a fit succeeds or after a fit fails.
         */
        private double[] factors;
        private int order;

        private double[][] matrixA;
        private double[] arrayB;

        /**
         * f(x) = a0 + a1 * x + a2 * x^2 ...
         */
        public double calculate(double x) {

            // No fit yet (or the last fit failed) gives NaN.
            if (factors == null) {
                return Double.NaN;
            }

            double y = factors[0];
            for (int i = 1; i <= order; i++) {
                y += factors[i] * Math.pow(x, i);
            }

            return y;
        }

        public boolean generateFormula(double[] arrX, double[] arrY, int order) {

            // Mismatched lengths leave the earlier formula and order in place.
            if (arrX.length != arrY.length) {
                return false;
            }

            this.order = order;

            int count = arrX.length;
            int size = order + 1;

            // Normal equations: matrixA[r][c] holds the sum of x^(r+c) and arrayB[i] holds the sum
            // of x^i·y.
            matrixA = new double[size][size];
            arrayB = new double[size];

            // Fills the anti-diagonals r + c = i for i up to order. Example, order 2: A[0][0] = n;
            // A[0][1] = A[1][0] = Σx; A[0][2] = A[1][1] = A[2][0] = Σx².
            for (int i = 0; i < size; i++) {
                double[] valuesX = new double[arrX.length];

                double sum = 0;
                for (int m = 0; m < count; m++) {
                    valuesX[m] = Math.pow(arrX[m], i);
                    sum += valuesX[m];
                    arrayB[i] += valuesX[m] * arrY[m];
                }

                // 这样才可以将矩阵的左下方填完
                for (int l = 0; l <= i; l++) {
                    matrixA[l][i - l] = sum;
                }
            }

            // Fills the remaining anti-diagonals up to 2·order, starting l at i - order so that
            // both indexes stay at most order. Order 2: i = 3 sets A[2][1] and A[1][2]; i = 4 sets
            // A[2][2].
            for (int i = size; i <= order * 2; i++) {

                double sum = 0;
                for (int m = 0; m < count; m++) {
                    sum += Math.pow(arrX[m], i);
                }

                for (int l = i - order; l < size; l++) {
                    matrixA[i - l][l] = sum;
                }
            }

            // 利用高斯消元法获得结果
            factors = new PolynomialSoluter().getResult(matrixA, arrayB);

            // False when the solver finds a size mismatch or a column with no non-zero pivot.
            return factors != null;
        }
    }

    /**
     * 利用高斯消元法求解
     *
     */
    public static class PolynomialSoluter {

        /**
         * init keeps the caller's arrays themselves, so the elimination rewrites matrixA and
         * arrayB in place.
         */
        private double[][] matrix;
        private double[] result;
        private int order;

        private boolean init(double[][] matrix, double[] result) {

            // The system must be square: one row per right-hand value, and each row as long as
            // result.
            order = result.length;
            if (matrix.length != order) {
                return false;
            }

            for (double[] array : matrix) {
                if (array.length != order) {
                    return false;
                }
            }

            this.matrix = matrix;
            this.result = result;

            return true;
        }

        // 对换x行跟y行
        private void switchRows(int x, int y) {
            // Swaps row references and their right-hand values together, so the equations stay
            // paired.
            double[] temp = matrix[x];
            matrix[x] = matrix[y];
            matrix[y] = temp;

            double t = result[x];
            result[x] = result[y];
            result[y] = t;
        }

        // 从第col列，开始往后，找到非零项，并交换到当前行。注意，不是交换列
        private boolean swithIfZero(int col) {

            // Rows are swapped only when the pivot is exactly zero, taking the first non-zero
            // entry below it; the largest one is not sought.
            if (matrix[col][col] == 0) {

                int nextPos = col + 1;
                while (nextPos < order && matrix[nextPos][col] == 0) {
                    nextPos++;
                }

                // 没找到不为0的行
                if (nextPos == order) {
                    return false;
                }

                // 切换到当前的行
                switchRows(col, nextPos);

                return true;
            }

            return true;
        }

        public double[] getResult(double[][] matrix, double[] result) {

            // Returns null for a non-square system or for a column whose pivot and entries below
            // are all zero.
            if (!init(matrix, result)) {
                return null;
            }

            // Forward elimination. Entries left of column i are already zero in the rows below, so
            // k starts at i.
            for (int i = 0; i < order; i++) {
                if (!swithIfZero(i)) {
                    return null;
                }

                for (int l = i + 1; l < order; l++) {
                    if (this.matrix[l][i] != 0) {
                        // Example: pivot 2 and entry 6 below it give rate 3; the row below has 3 ×
                        // the pivot row subtracted.
                        double rate = this.matrix[l][i] / this.matrix[i][i];
                        for (int k = i; k < order; k++) { // 只需要从i开始
                            this.matrix[l][k] = this.matrix[l][k] - rate * this.matrix[i][k];
                        }
                        this.result[l] = this.result[l] - rate * this.result[i];
                    }
                }
            }

            // Back substitution on the upper-triangular matrix. Only result is normalised by the
            // pivot; the matrix itself is not rescaled.
            for (int i = order - 1; i >= 0; i--) {

                // 单位化解
                this.result[i] = this.result[i] / this.matrix[i][i];

                for (int l = i - 1; l > -1; l--) {
                    this.result[l] = this.result[l] - this.result[i] * this.matrix[l][i];
                }
            }

            // Returns a copy of the solved right-hand array, which is the caller's array rewritten
            // in place.
            return this.result.clone();
        }
    }
}
