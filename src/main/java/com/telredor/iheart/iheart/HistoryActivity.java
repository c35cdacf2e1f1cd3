/*
 * Shows the current profile's internal-age history as a smoothed curve over time, with a
 * horizontal strip of session thumbnails that selects a point on it. InitData reads the profile's
 * sessions into day-grouped HistoryPoint entries and one ScrollingPoint per session, and records
 * the time range. InitGraph, InitSeries and InitScroll then build the graph and the strip from
 * those lists, so onCreate must call them in that order. Scrolling the strip moves a single marker
 * series to the thumbnail's point and updates currentIndex. The navigation handlers hand
 * currentIndex back to AppController as the current session.
 */
package com.telredor.iheart.iheart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.PointsGraphSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {
    GraphView graph;
    /**
     * Series holding every point whose draw callback draws nothing; it only records each point's
     * screen position in Xs and Ys for the curve drawn by mSeries.
     */
    PointsGraphSeries mSeriespts   = new PointsGraphSeries<>();
    /**
     * Holds only the first point, so a single draw callback draws the whole curve from Xs and Ys.
     */
    PointsGraphSeries mSeries   = new PointsGraphSeries<>();
    /**
     * Marker series with one point, moved to the selected thumbnail's graph point on scroll.
     */
    PointsGraphSeries mSeries1 = new PointsGraphSeries<>();
    /**
     * Screen coordinates filled by mSeriespts during drawing and cleared by mSeries after the
     * curve is drawn, so each redraw starts from an empty list.
     */
    ArrayList<Float> Xs = new ArrayList<Float>();
    ArrayList<Float> Ys = new ArrayList<Float>();
    ArrayList<ScrollingPoint> thumbnails = new ArrayList<ScrollingPoint>();
    /**
     * Starts at the extremes so the first qualifying session sets both; they become the graph's
     * fixed x bounds.
     */
    long minX = Long.MAX_VALUE;
    long maxX = 0;
    /**
     * Scroll offset that centres the selected thumbnail, set once that thumbnail has been laid
     * out.
     */
    public int currentLeft = 0;
    /**
     * Session id of the selected thumbnail; -1 asks InitData to pick one.
     */
    public int currentIndex;
    public ArrayList<HistoryPoint> points;
    boolean isScrolling;
    HorizontalScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.history);
        try {
            // Any exception here, such as there being no current session, falls back to -1, which
            // makes InitData auto-select.
            currentIndex = AppController.currentSession.sessionId;
        } catch (Exception e) {
            currentIndex = -1;
        }
        InitData();
        InitGraph();
        InitSeries();
        InitScroll();
    }

    /**
     * Both handlers first store the strip's selected session as current, so the next screen opens
     * on it.
     */
    public void ShowHomepage(View view) {
        AppController.setCurrentSession(currentIndex);
        AppController.ShowHomepage();
    }
    public void ShowResult(View view) {
        AppController.setCurrentSession(currentIndex);
        AppController.ShowResults();
    }
    public void InitData() {
        points = new ArrayList<HistoryPoint>();
        thumbnails = new ArrayList<>();
        ProfileData profile = AppController.currentProfile;
        profile.load();
        profile.sortSessions();
        // One SessionData object is reused and reloaded for each session id.
        SessionData session = new SessionData();
        session.profileId = profile.profileId;
        // With no session preselected, every qualifying session overwrites currentIndex, so the
        // last one in sorted order ends up selected.
        boolean AutoSelect = (currentIndex == -1);
        for (int i=0; i<profile.sortedSessionId.size(); i++) {
            // Ids of -1 are skipped, and only loaded sessions of type internalage with a positive
            // age are shown.
            if (profile.sortedSessionId.get(i) > -1) {
                session.sessionId = profile.sortedSessionId.get(i);
                session.load();
                if (session.type.equalsIgnoreCase("internalage")) {
                    if (session.internalAge > 0) {
                        if (AutoSelect) {
                            currentIndex = session.sessionId;
                            AppController.setCurrentSession(session.sessionId);
                        }
                        // Sessions with the same convertToDay value share one graph point;
                        // InitGraph treats this value as milliseconds.
                        long unixtime = session.convertToDay();
                        ScrollingPoint pt = new ScrollingPoint();
                        pt.Age = String.format("%.0f", session.internalAge);
                        pt.date = DateFormat.format("yyyy-MM-dd HH:mm", (session.date)).toString();
                        pt.sessionId = session.sessionId;
                        boolean pointIsAdded = false;
                        // Offers the age to each existing point until one accepts it, which
                        // HistoryPoint.Add does when its time matches. Example: ages 40 and 50 on
                        // the same day give one point averaging 45, and both thumbnails get
                        // graphIndex 0.
                        for (int j = 0; j < points.size(); j++) {
                            if (!pointIsAdded) {
                                // if it was added
                                boolean isAdded = points.get(j).Add(session.internalAge, unixtime);
                                if (isAdded) {
                                    pt.graphIndex = j;
                                    pointIsAdded = true;
                                }
                            }
                        }
                        // No existing point matched, so a new one is appended and the thumbnail
                        // points at it.
                        if (!pointIsAdded) {
                            HistoryPoint history = new HistoryPoint();
                            history.Add(session.internalAge, unixtime);
                            points.add(history);
                            pt.graphIndex = points.size() - 1;
                            // add new point
                        }
                        if (unixtime < minX) minX = unixtime;
                        if (unixtime > maxX) maxX = unixtime;
                        thumbnails.add(pt);
                    }
                }
            }
        }
    }

    private void InitGraph() {
        graph = findViewById(R.id.trending_graph);
        // Series are added in the order mSeriespts, mSeries, mSeries1. The curve relies on
        // mSeriespts drawing and filling Xs and Ys before mSeries draws.
        graph.addSeries(mSeriespts);
        graph.addSeries(mSeries);
        // The y axis is fixed at 20 to 90 with 8 labels, one every 10: 20, 30, up to 90.
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(20);
        graph.getViewport().setMaxY(90);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(true);
        graph.getGridLabelRenderer().setVerticalLabelsColor(getColor(R.color.historyLabels));
        graph.getGridLabelRenderer().setTextSize(32);
        graph.getGridLabelRenderer().setNumVerticalLabels(8);
        graph.getGridLabelRenderer().setGridColor(getColor(R.color.historyGrid));
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);

        graph.addSeries(mSeries1);
        graph.getViewport().setXAxisBoundsManual(true);

        // Whole days between the first and last session; a span over 90 days, say 120, switches
        // the label format to month and year. The horizontal labels are hidden below, so the
        // format only matters if they are shown.
        long days = (maxX - minX)/(1000*60*60*24);
        SimpleDateFormat dateFormat;
        if (days > 90) dateFormat = new SimpleDateFormat("MMMM yyyy");
        else dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        graph.getGridLabelRenderer().setHorizontalLabelsColor(getColor(R.color.historyLabels));
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        // The x axis spans exactly the first to the last session time collected by InitData.
        graph.getViewport().setMinX(minX);
        graph.getViewport().setMaxX(maxX);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(this, dateFormat));
        graph.getGridLabelRenderer().setNumHorizontalLabels(3);
        graph.getGridLabelRenderer().setHumanRounding(false);

        graph.getGridLabelRenderer().setVerticalAxisTitleColor(getColor(R.color.historyGrid));
    }
    private void InitSeries() {
        // Points are appended in the order InitData built them, with up to 6000 kept.
        for(int i=0; i<points.size(); i++) {
            mSeriespts.appendData(new DataPoint(points.get(i).time, points.get(i).getAge()), false, 6000);
        }
        if (points.size()>0) {
            mSeries.appendData(new DataPoint(points.get(0).time, points.get(0).getAge()), false, 6000);
        }
        // Draws nothing at each point and only collects its screen coordinates.
        mSeriespts.setCustomShape(new PointsGraphSeries.CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                Xs.add(x);
                Ys.add(y);
            }
        });

        mSeries.setCustomShape(new PointsGraphSeries.CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                // Paint for the curve; if the color lookup through the current activity fails, the
                // paint keeps its default color.
                Paint pt = new Paint() {
                    {
                        setStyle(Style.STROKE);
                        setStrokeCap(Cap.ROUND);
                        setStrokeWidth(2f);
                        setAntiAlias(true);
                        try {
                            setColor(AppController.current_activity.getColor(R.color.graphLine));
                        } catch (Exception e) {
                        }
                    }
                };
                Path currentPath = new Path();
                // Each pair of neighbours is joined by two quadratic curves that meet at their
                // midpoint.
                currentPath.moveTo(Xs.get(0), Ys.get(0));
                for (int i=1; i<Xs.size(); i++) {
                    float midX = (Xs.get(i-1) + Xs.get(i))/2f;
                    float midY = (Ys.get(i-1) + Ys.get(i))/2f;
                    float midleftX = (Xs.get(i-1) + midX)/2;
                    float midleftY = (Ys.get(i-1) + midY)/2f;
                    float midrightX = (Xs.get(i) + midX)/2f;
                    float midrightY = (Ys.get(i) + midY)/2f;

                    // Either branch moves the left control point's y onto the previous point's y,
                    // and the right branch moves the right control point onto the next point's y,
                    // so the curve leaves and arrives flat. Example: (0,100) to (100,60) gives
                    // midpoint (50,80) and control points (25,100) and (75,60).
                    float leftOffset = Math.abs(Ys.get(i-1) - midleftY);
                    if (midY < Ys.get(i-1)) midleftY = midleftY + leftOffset;
                    else midleftY = midleftY - leftOffset;
                    currentPath.quadTo(midleftX, midleftY, midX, midY);

                    float rightOffset = Math.abs(Ys.get(i) - midrightY);
                    if (midY < Ys.get(i)) midrightY = midrightY + rightOffset;
                    else midrightY = midrightY - rightOffset;
                    currentPath.quadTo(midrightX, midrightY, Xs.get(i), Ys.get(i));
                }
                canvas.drawPath(currentPath, pt);
                // Clearing here stops the next redraw from appending to this frame's coordinates.
                Xs.clear();
                Ys.clear();

            }
        });

        mSeries1.setColor(getColor(R.color.graphLine));
        mSeries1.setCustomShape(new PointsGraphSeries.CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                // A filled circle of radius 20 pixels marks the selected point.
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.FILL_AND_STROKE );
                // draw points
                canvas.drawCircle(x, y, 20f, paint);
            }
        });
        // The marker starts on the first point, and a capacity of 1 keeps it to a single point.
        if (points.size() > 0) {
            mSeries1.appendData(new DataPoint(points.get(0).time, points.get(0).getAge()), false, 1);
        }
    }

    public void InitScroll() {
        LinearLayout horizonLayout = findViewById(R.id.horizon3);
        // Clears the strip so it can be rebuilt from thumbnails.
        horizonLayout.removeAllViews();
        for (int j=0; j<thumbnails.size(); j++) {
            ScrollingPoint thumb = thumbnails.get(j);
            // create LinearLayout
            final LinearLayout vertical = new LinearLayout(this);
            vertical.setHorizontalGravity(Gravity.CENTER);
            vertical.setOrientation(LinearLayout.VERTICAL);
            // create ScoreButton
            Button score = new Button(this);
            score.setPadding(0,0,0,0);
            score.setGravity(Gravity.CENTER);
            score.setLayoutParams(new LinearLayout.LayoutParams(120,
                    120));
            score.setText(thumb.Age);
            score.setBackground(getDrawable(R.drawable.resultlight));
            score.setTypeface(ResourcesCompat.getFont(this, R.font.avenirblack));
            score.setTextColor(getColor(R.color.graphBG));
            score.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            score.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.big_button));
            // The tags score j and date j, and the column index j, let the scroll listener find a
            // thumbnail's buttons and the layout listener find its entry.
            score.setTag("score"+j);
            vertical.addView(score);
            // create DateButton
            Button date = new Button(this);
            date.setPadding(20,0,20,0);
            date.setGravity(Gravity.CENTER_VERTICAL);
            date.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            date.setText(thumb.date);
            date.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            date.setTypeface(ResourcesCompat.getFont(this, R.font.avenirbook));
            date.setTextColor(getColor(R.color.graphLine));
            date.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.mini_button));
            date.setTag("date"+j);
            vertical.addView(date);

            vertical.setTag(j);
            // add to scroller
            horizonLayout.addView(vertical);

            // create Scrolling data
            vertical.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once per column after layout and records the column's left and width
                    // for scroll hit-testing; removing the listener first keeps later layouts from
                    // repeating it.
                    vertical.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = vertical.getMeasuredWidth();
                    int tag = (int) vertical.getTag();
                    int left = vertical.getLeft();
                    thumbnails.get(tag).left = left;
                    thumbnails.get(tag).width = width;
                    if (thumbnails.get(tag).sessionId == currentIndex) {
                        // Scroll to the centre of the selected thumbnail once the strip is laid out
                        // with its padding; if the scroll view is not measured yet, its own
                        // listener below does the scroll.
                        currentLeft = left + width/2;
                        if (scrollView.getMeasuredWidth() > 0)
                            scrollView.post(() -> scrollView.scrollTo(currentLeft, 0));
                    }
                }
            });
        }

        // add Scrolling Layouts
        scrollView = findViewById(R.id.horizon2);
        // scrollView is assigned only just above, after the column listeners that use it were
        // registered; they read it only when layout runs later, by which time it is set.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = scrollView.getMeasuredWidth();
                // pad by half the visible width so the first and last items can reach the center
                horizonLayout.setPadding(width/2, 0, width/2, 0);
                // The padding shifts every thumbnail right by half the width, so a scroll of
                // currentLeft centres the selected one; it runs once the padded layout is done, as
                // the scroll range is still the unpadded one here.
                if (currentLeft > 0)
                    scrollView.post(() -> scrollView.scrollTo(currentLeft, 0));
            }
        });

        // On each scroll change, the thumbnail whose recorded span strictly contains the scroll
        // offset x is selected. Example: a column with left 240 and width 200 is selected for x
        // from 241 to 439.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int x, int y, int xold, int yold) {
                int width = scrollView.getWidth();
                Typeface bookFont = ResourcesCompat.getFont(AppController.current_activity, R.font.avenirbook);
                // Every thumbnail is checked on each change. The one containing x is highlighted,
                // and the others are reset only while x lies inside the strip's overall span, from
                // the first thumbnail's left to the last one's right edge, so past either end the
                // last highlight stays.
                for (int i=0; i<thumbnails.size(); i++)  {
                    // scrolling left edge < ScrollingX < scrolling right edge
                    if (x > thumbnails.get(i).left && x < (thumbnails.get(i).left + thumbnails.get(i).width)){
                        // update graph series and change color of info panel
                        int j = thumbnails.get(i).graphIndex;
                        // Moves the marker to the thumbnail's day point; thumbnails from the same
                        // day share that point.
                        mSeries1.resetData(new DataPoint[] { new DataPoint(points.get(j).time, points.get(j).getAge())});
                        Typeface blackFont = ResourcesCompat.getFont(AppController.current_activity, R.font.avenirblack);
                        Button dateButton = scrollView.findViewWithTag("date"+i);
                        dateButton.setTypeface(blackFont);
                        Button scoreButton = scrollView.findViewWithTag("score"+i);
                        scoreButton.setBackground(getDrawable(R.drawable.resultselected));
                        // The selection is stored so ShowHomepage and ShowResult pass this session
                        // on.
                        currentIndex = thumbnails.get(i).sessionId;
                        Log.w("HistoryDebug", "Thumbnail " + i + " " + thumbnails.get(i).date);
                    } else if ((x > thumbnails.get(0).left && x < (thumbnails.get(thumbnails.size()-1).left + thumbnails.get(thumbnails.size()-1).width))) {
                        // reset color of all results
                        Button scoreButton = scrollView.findViewWithTag("score"+i);
                        scoreButton.setBackground(getDrawable(R.drawable.resultlight));
                        Button dateButton = scrollView.findViewWithTag("date"+i);
                        dateButton.setTypeface(bookFont);
                    }
                }
            }
        });

    }
}
